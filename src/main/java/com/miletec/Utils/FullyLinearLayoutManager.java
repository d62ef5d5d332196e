package com.miletec.Utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A LinearLayoutManager that measures all of its items, so a wrap_content RecyclerView inside a
 * ScrollView gets the height of its whole content. Since RecyclerView 23.2 the auto-measure mode
 * does this: under an UNSPECIFIED or AT_MOST height the list lays out its items during onMeasure
 * and takes their total size.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
        // Set in the constructor, so it is on before the RecyclerView first measures with this
        // manager.
        setAutoMeasureEnabled(true);
    }
}
