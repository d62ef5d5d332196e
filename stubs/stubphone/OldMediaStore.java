package stubphone;

/*
 * Stand-in for the media store of the phones this app targets (Android 4-6), which takes an audio
 * row of MIME "audio/*" as DensityUtil.SetRingtoneNull inserts it; Robolectric's (SDK 35) refuses
 * it. The start command and the tests register it for MediaStore.AUTHORITY, as they do the
 * contacts; the app never does. It keeps the inserted rows in memory.
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class OldMediaStore extends ContentProvider {
    public final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }
    @Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type"); }
    /**
     * Every query gives null here, unlike the media store, which returns a cursor.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
