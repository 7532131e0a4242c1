/*
 * Exercises search over the device's files from the home page: marked matches, the search history,
 * refused queries, and deleting a result. Each test starts a device, puts files on it with put
 * under backslash-separated device paths, signs in and opens SearchActivity through openSearch.
 * enter fills the search box and presses Enter; results are checked with FileJobs.shows, and the
 * history is read from the children of the tag layout. The history lasts across openings, so the
 * history test clears it before checking its exact contents.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.widget.flowlayoutview.TagFlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** A search from the home page lists the matching files of the device with the words marked
     * and keeps the words in the history. */
    @Test
    public void searchShowsMarkedMatches() throws Exception {
        Host.startWithDevice();
        // Two names contain "report" in a different case and one does not; only the two matches
        // are expected, in the order given.
        put("public\\Annual Report.pdf", "a", 1000);
        put("public\\old\\report-2020.txt", "b", 2000);
        put("public\\notes.txt", "c");
        SearchActivity search = openSearch(Host.signIn());

        enter(search, "report");
        RecyclerView list = search.findViewById(R.id.recycler_view);
        shows(list, "Annual Report.pdf", "report-2020.txt");
        CharSequence name = ((TextView) item(list, 0).findViewById(R.id.txt_name)).getText();
        // Exactly one coloured span must mark the match, and it covers "Report" as written in the
        // name, not the lowercase word that was typed.
        ForegroundColorSpan[] marks = ((Spanned) name).getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("Report", name.subSequence(((Spanned) name).getSpanStart(marks[0]), ((Spanned) name).getSpanEnd(marks[0])).toString());
        // The newest search comes first in the history.
        assertEquals("report", history(search).get(0));
    }

    /** History: each search adds its words; a tap searches again, a long press deletes one, the
     * clear button deletes all, and the history is the user's own across openings. */
    @Test
    public void history() throws Exception {
        Host.startWithDevice();
        put("public\\notes.txt", "c");
        put("public\\photo.jpg", "d");
        MainActivity main = Host.signIn();
        SearchActivity search = openSearch(main);
        search.findViewById(R.id.search_clear).performClick(); // other tests' searches
        enter(search, "notes");
        enter(search, "photo");
        RecyclerView list = search.findViewById(R.id.recycler_view);
        shows(list, "photo.jpg");
        // Finishing and reopening checks that the history outlives the activity, with the newer
        // word, "photo", listed first.
        search.finish();

        search = openSearch(main);
        assertEquals(List.of("photo", "notes"), history(search));
        TagFlowLayout tags = search.findViewById(R.id.search_flow_layout);
        // Child 1 is "notes"; tapping it puts the word back in the search box and searches again.
        tags.getChildAt(1).performClick();
        shows(search.findViewById(R.id.recycler_view), "notes.txt");
        assertEquals("notes", ((EditText) search.findViewById(R.id.search_edit)).getText().toString());

        // A long press on "photo" deletes that word alone; the clear button then empties the
        // history and hides the tag layout.
        tags.getChildAt(0).performLongClick();
        assertEquals(List.of("notes"), history(search));
        search.findViewById(R.id.search_clear).performClick();
        assertEquals(List.of(), history(search));
        assertEquals(View.GONE, tags.getVisibility());
    }

    /** An empty query shows the hint dialog and an over-long one a toast; neither is searched nor
     * kept. */
    @Test
    public void emptyAndOverLongQueriesAreRefused() throws Exception {
        Host.startWithDevice();
        put("public\\notes.txt", "c");
        SearchActivity search = openSearch(Host.signIn());
        // trim turns three spaces into an empty query, which brings up the hint dialog.
        enter(search, "   ".trim());
        assertEquals(text(R.string.search_please_input_content), content(dialog()));
        // 257 characters bring up the too-long toast; shorter lengths are not checked here.
        enter(search, "n".repeat(257));
        assertEquals(text(R.string.search_please_input_more), toast());
        Host.run(500);
        // The refused query must not enter the history, and the result count stays hidden because
        // no search ran.
        assertFalse(history(search).contains("n".repeat(257)));
        assertEquals(View.GONE, search.findViewById(R.id.tv_search_count).getVisibility());
    }

    /** Results can be selected and acted on: deleting the phone's own backup file removes it from
     * the device and the list. */
    @Test
    public void selectAndDeleteResults() throws Exception {
        Host.startWithDevice();
        MainActivity main = Host.signIn();
        // The file to delete sits under this phone's own backup folder on the device, found
        // through Constants.getBackupPathId.
        String mine = "backup\\" + Constants.getBackupPathId() + "\\Document\\a-plan.txt";
        put(mine, "a", 2000);
        put("public\\b-plan.txt", "b", 1000);
        SearchActivity search = openSearch(main);
        enter(search, "plan");
        RecyclerView list = search.findViewById(R.id.recycler_view);
        shows(list, "a-plan.txt", "b-plan.txt");
        // A long press selects row 0, a-plan.txt; the panel's delete button then asks to confirm
        // deleting 1 file, with the count formatted into the tip text.
        longClickItem(list, 0);
        tap(panelButton(search, R.string.file_manage_delete));
        clickText(String.format(text(R.string.tips_file_manage_delete), "1"));
        shows(list, "b-plan.txt");
        // The deleted file must be gone from the device while the public one stays.
        assertFalse(onDevice(mine).exists());
        assertTrue(onDevice("public\\b-plan.txt").exists());
    }

    static SearchActivity openSearch(MainActivity main) {
        // layout_search on the main screen opens the search; Host.next returns the new
        // SearchActivity.
        main.findViewById(R.id.layout_search).performClick();
        return Host.next(SearchActivity.class);
    }

    static void enter(SearchActivity search, String words) {
        EditText edit = search.findViewById(R.id.search_edit);
        edit.setText(words);
        // A down and an up Enter event submit the search as a keyboard would; the short run
        // afterwards comes before the results are read.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.run(300);
    }

    static List<String> history(SearchActivity search) {
        // The history is read from the tag views' texts in the order they are shown, so it is what
        // the user sees on screen.
        TagFlowLayout tags = search.findViewById(R.id.search_flow_layout);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            words.add(((TextView) tags.getChildAt(i)).getText().toString());
        }
        return words;
    }
}
