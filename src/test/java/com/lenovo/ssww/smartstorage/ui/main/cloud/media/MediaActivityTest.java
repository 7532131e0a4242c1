/*
 * Checks the pictures and videos screen, whose four tabs show all files, day groups, month groups
 * and year counts, each from its own fragment. Files are seeded with put using at() to turn an ISO
 * instant into epoch seconds, so the date grouping can be checked exactly. sections reads the
 * grouped adapter data as alternating header strings and file names, and years renders each
 * TimeLineInfo as time:count; both compare by value inside until. The second test shows the source
 * picker filtering the year view and the all view together.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.media;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.GridPhotoSection;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TimeLineInfo;
import com.lenovo.ssww.smartstorage.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

    /** Pictures from the home page: all of them, grouped by day, by month and by year, and the
     * pictures of one year. */
    @Test
    public void picturesAllDayMonthYearAndYearDetail() throws Exception {
        Host.startWithDevice();
        put("public\\p1.jpg", "1", at("2021-03-05T12:00:00Z"));
        put("public\\p2.jpg", "2", at("2021-03-05T13:00:00Z"));
        put("public\\p3.jpg", "3", at("2021-07-10T12:00:00Z"));
        put("public\\p4.jpg", "4", at("2019-01-01T12:00:00Z"));
        // The video shares p1's date but is left out of the picture views, so 2021-03-05 holds
        // only p2 and p1.
        put("public\\v.mp4", "v", at("2021-03-05T12:00:00Z"));
        MainActivity main = Host.signIn();
        clickItem(main.findViewById(R.id.recycle_view_file), 0);
        MediaActivity media = Host.next(MediaActivity.class);
        // A set is compared because the all view's order is not what this test checks.
        Host.until("all pictures", () -> names(list(media, MediaDbAllFragment.class)).size() == 4, 10000);
        assertEquals(Set.of("p1.jpg", "p2.jpg", "p3.jpg", "p4.jpg"), new HashSet<>(names(list(media, MediaDbAllFragment.class))));

        ViewGroup tabs = media.findViewById(R.id.tab_layout);
        tabs.getChildAt(1).performClick();
        // Groups run newest first, and so do files within a day: p2 at 13:00 comes before p1 at
        // 12:00.
        sections(list(media, MediaDbDayFragment.class), "2021-07-10", "p3.jpg", "2021-03-05", "p2.jpg", "p1.jpg", "2019-01-01", "p4.jpg");
        tabs.getChildAt(2).performClick();
        // Months merge both March pictures under 2021-03.
        sections(list(media, MediaDbMonthFragment.class), "2021-07", "p3.jpg", "2021-03", "p2.jpg", "p1.jpg", "2019-01", "p4.jpg");
        tabs.getChildAt(3).performClick();
        RecyclerView years = list(media, MediaDbYearFragment.class);
        // 2021 counts p1, p2 and p3; 2019 counts only p4.
        Host.until("years", () -> years(years).equals(List.of("2021:3", "2019:1")), 10000);

        clickItem(years, 0);
        // Picking the first year row passes that year as a string extra.
        Intent detail = started(MediaDbYearDetailActivity.class);
        assertEquals("2021", detail.getStringExtra("yearTimeLine"));
        MediaDbYearDetailActivity year = open(MediaDbYearDetailActivity.class, detail);
        sections(year.findViewById(R.id.recycler_view), "2021-07-10", "p3.jpg", "2021-03-05", "p2.jpg", "p1.jpg");
    }

    /** Videos: the source picker narrows every view to one phone's backup. */
    @Test
    public void videosOfOneSource() throws Exception {
        Host.startWithDevice();
        Host.signIn();
        put("public\\shared.mp4", "1", at("2020-05-01T12:00:00Z"));
        put("backup\\" + Constants.getBackupPathId() + "\\Video\\mine.mp4", "2", at("2022-05-01T12:00:00Z"));
        MediaActivity media = open(MediaActivity.class, new Intent().putExtra("type", OneFileType.VIDEO));
        RecyclerView all = list(media, MediaDbAllFragment.class);
        Host.until("all videos", () -> names(all).size() == 2, 10000);
        ViewGroup tabs = media.findViewById(R.id.tab_layout);
        tabs.getChildAt(3).performClick();
        RecyclerView years = list(media, MediaDbYearFragment.class);
        Host.until("years", () -> years(years).equals(List.of("2022:1", "2020:1")), 10000);

        Host.run(500);
        media.findViewById(R.id.nav_title).performClick();
        // Picker entry 2 is this phone's backup; the year view then drops the public 2020 video,
        // and the all tab keeps only mine.mp4.
        clickMenu(media, 2);
        assertEquals("robolectric", ((TextView) media.findViewById(R.id.txt_title)).getText().toString());
        Host.until("years of the phone", () -> years(years).equals(List.of("2022:1")), 10000);
        tabs.getChildAt(0).performClick();
        shows(all, "mine.mp4");
    }

    static long at(String instant) {
        // Returns epoch seconds; for example, 2019-01-01T12:00:00Z gives 1546300800 + 43200 =
        // 1546344000.
        return Instant.parse(instant).getEpochSecond();
    }

    /** Waits until a grouped list shows these headers and file names, in order. */
    @SuppressWarnings("unchecked")
    static void sections(RecyclerView list, String... rows) {
        Host.until("sections " + List.of(rows), () -> {
            List<String> shown = new ArrayList<>();
            // Each adapter entry is a GridPhotoSection; a header entry contributes its header
            // text, and any other entry contributes its file's name.
            for (Object o : ((BaseQuickAdapter<Object, ?>) list.getAdapter()).getData()) {
                GridPhotoSection s = (GridPhotoSection) o;
                shown.add(s.isHeader() ? s.getHeader() : s.getOneFile().getName());
            }
            return shown.equals(List.of(rows));
        }, 10000);
    }

    @SuppressWarnings("unchecked")
    static List<String> years(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (Object o : ((BaseQuickAdapter<Object, ?>) list.getAdapter()).getData()) {
            // For example, an entry with time 2021 and count 3 becomes "2021:3".
            shown.add(((TimeLineInfo) o).getTime() + ":" + ((TimeLineInfo) o).getCount());
        }
        return shown;
    }
}
