/*
 * Tests SearchActivity as opened from MainActivity's follow tab: chips and typed keywords search,
 * results page on scrolling, and a history list records search texts. open(), type() and history()
 * are static so other test classes can reuse them. Results arrive asynchronously, so each step
 * waits on the adapter's item count before reading titles through CatalogueJobsTest's helpers.
 * History rows are built straight from the adapter, so rows not laid out are read too.
 */
package com.miletec;

import static com.miletec.CatalogueJobsTest.swipeToBottom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.Activitys.SearchActivity;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Search, opened from the follow tab's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends AppHost {

    /** Chips and keywords search; the history keeps each text once, newest first, until it is cleared. */
    @Test
    public void searchByChipAndKeywordKeepsHistory() {
        SearchActivity search = open();
        ViewGroup chips = search.findViewById(R.id.xcflowLayoutsearch);
        // The chip row fills only after the hot words load, with 12 entries.
        waitUntil(() -> chips.getChildCount() == 12);
        assertEquals(List.of("搞笑", "萌宠"), texts(chips).subList(0, 2));

        // The second chip searches for its own text.
        chips.getChildAt(1).performClick();
        RecyclerView results = search.findViewById(R.id.recyclerviewsearch);
        waitUntil(() -> results.getAdapter().getItemCount() == 2);
        assertEquals(List.of("小猫第一次见到镜子", "柯基犬追尾巴"), CatalogueJobsTest.titles(results));
        // The bottom panel is hidden while results are shown.
        assertEquals(View.GONE, search.findViewById(R.id.linearLayoutbottomsearch).getVisibility());

        // A keyword narrows the results to the one matching title.
        type(search, "柯基");
        waitUntil(() -> results.getAdapter().getItemCount() == 1);
        assertEquals(List.of("柯基犬追尾巴"), CatalogueJobsTest.titles(results));
        // The keyword is newest and sits first; the clear row is always last.
        assertEquals(List.of("柯基", "萌宠", "删除记录"), history(search));

        // A history entry searches again and moves to the top, without a second copy.
        ListView history = search.findViewById(R.id.listviewsearch);
        // Position 1 is the second history row, the chip's text.
        history.performItemClick(history.getChildAt(1), 1, 1);
        // A layout pass is needed so the results view reflects the cleared adapter before it is
        // read.
        layout(search);
        assertEquals(List.of(), texts(results));                                  // the old result goes at once
        assertEquals("萌宠", ((EditText) search.findViewById(R.id.edittextsearch)).getText().toString());
        // The repeated search yields the same two results as the chip tap.
        waitUntil(() -> results.getAdapter().getItemCount() == 2);
        assertEquals(List.of("萌宠", "柯基", "删除记录"), history(search));

        // Its last row, 删除记录, clears it; the panel goes, also after the screen is opened again.
        history.performItemClick(history.getChildAt(2), 2, 2);
        // The history panel is hidden as soon as it is cleared.
        assertEquals(View.GONE, search.findViewById(R.id.rl_search).getVisibility());
        // A freshly opened screen still shows only the clear row, so the clearing was saved, not
        // just removed from the view.
        assertEquals(List.of("删除记录"), history(open()));
    }

    /** An empty keyword does nothing; results page with 加载更多 / 没有更多了; nothing found falls back to the hot list. */
    @Test
    public void pagingFallbackAndEmptyKeyword() {
        SearchActivity search = open();
        RecyclerView results = search.findViewById(R.id.recyclerviewsearch);
        View loading = search.findViewById(R.id.ll_loadingsearch);
        // snackbar() is called here to fix the current snackbar as a baseline.
        snackbar();
        Snackbar before = SnackbarManager.getCurrentSnackbar();
        // The empty keyword must not show results, the loading view or a new snackbar.
        type(search, "");
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        snackbar();
        // The same snackbar object still current proves none was shown.
        assertSame(before, SnackbarManager.getCurrentSnackbar());

        type(search, "精选");
        assertEquals(View.VISIBLE, loading.getVisibility());                      // it covers the wait
        // The first page holds 10 results.
        waitUntil(() -> results.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, loading.getVisibility());
        // Reaching the bottom asks for the next page, which adds 1 result for 11 in all.
        swipeToBottom(results);
        assertEquals("加载更多", snackbar());
        waitUntil(() -> results.getAdapter().getItemCount() == 11);
        // A second swipe finds nothing more, and that message is shown instead.
        swipeToBottom(results);
        assertEquals("没有更多了", snackbar());

        type(search, "没有这种视频");
        // With no match, the snackbar appears and the hot list fills the results.
        waitUntil(() -> "没找到你要的内容，看看下面这些吧".equals(snackbar()));
        // The fallback fills a full first page of 10.
        assertEquals(10, results.getAdapter().getItemCount());

        // This button clears history, leaving only the clear row even after two searches.
        search.findViewById(R.id.imageviewsearch).performClick();
        assertEquals(List.of("删除记录"), history(search));
    }

    /** The search screen as the follow tab's search button opens it. */
    static SearchActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The search button is reached only after this first tap.
        main.findViewById(R.id.rippleviewflex).performClick();
        main.findViewById(R.id.rippleviewsearch).performClick();
        // The intent MainActivity started is used as is, so its extras are kept.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    static void type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.edittextsearch)).setText(text);
        // The button starts the search; setting the text alone does not.
        search.findViewById(R.id.buttonsearch).performClick();
    }

    static List<String> history(SearchActivity search) {
        ListView list = search.findViewById(R.id.listviewsearch);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds each row from the adapter, including rows the list has not laid out.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.tv_history);
            // A row without tv_history is itself a TextView: that is the clear row.
            rows.add((text != null ? text : (TextView) row).getText().toString());
        }
        return rows;
    }
}
