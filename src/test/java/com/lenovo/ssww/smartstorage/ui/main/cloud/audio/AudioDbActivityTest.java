/*
 * Checks the music screen's tabs against files seeded on the device. The all tab lists every .mp3
 * in descending order of put's third argument, while the singer and album tabs group songs by the
 * ID3v1 tag that mp3 writes into the body. Picking a group starts the detail screen, which the
 * test then opens from the started intent. rows waits for a list's exact names, read from each
 * row's txt_name view, because group rows are compared by their header text rather than by file
 * name.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.audio;

import static com.lenovo.ssww.smartstorage.Host.*;
import static com.lenovo.ssww.smartstorage.ui.main.FileJobs.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioDbActivityTest {

    /** Music lists all songs, groups them by singer and by album, and a group opens the list of
     * its songs. */
    @Test
    public void allSingersAlbumsAndDetail() throws Exception {
        Host.startWithDevice();
        put("public\\a.mp3", mp3("Adele", "25"), 4000);
        put("public\\b.mp3", mp3("Adele", "21"), 3000);
        put("public\\c.mp3", mp3("Bono", "Joshua Tree"), 2000);
        // d.mp3 has no TAG block, so it falls under the unknown singer and unknown album rows.
        put("public\\d.mp3", "no tag", 1000);
        // The .txt file is not audio, so the all list holds only the four .mp3 rows.
        put("public\\e.txt", "not music");
        Host.signIn();
        AudioDbActivity music = open(AudioDbActivity.class, new Intent().putExtra("type", OneFileType.AUDIO));
        shows(list(music, AudioDbAllFragment.class), "a.mp3", "b.mp3", "c.mp3", "d.mp3");

        ViewGroup tabs = music.findViewById(R.id.tab_layout);
        tabs.getChildAt(1).performClick();
        RecyclerView singers = list(music, AudioSingerDbFragment.class);
        rows(singers, text(R.string.txt_unknow_artist), "Adele", "Bono");
        assertEquals(View.GONE, music.findViewById(R.id.ibtn_sort).getVisibility());
        clickItem(singers, 1);
        AudioDbDetailActivity singer = open(AudioDbDetailActivity.class, started(AudioDbDetailActivity.class));
        shows(singer.findViewById(R.id.recycler_view), "a.mp3", "b.mp3");
        assertEquals("Adele", ((TextView) singer.findViewById(R.id.txt_title)).getText().toString());
        // Index 0 is the unknown-singer row, whose detail holds only the untagged d.mp3.
        clickItem(singers, 0);
        shows(open(AudioDbDetailActivity.class, started(AudioDbDetailActivity.class)).findViewById(R.id.recycler_view), "d.mp3");

        tabs.getChildAt(2).performClick();
        RecyclerView albums = list(music, AudioAlbumDbFragment.class);
        rows(albums, text(R.string.txt_unknow_album), "21", "25", "Joshua Tree");
        // Albums follow the unknown row in text order (21, 25, Joshua Tree), so index 3 is Joshua
        // Tree, which holds only c.mp3.
        clickItem(albums, 3);
        AudioDbDetailActivity album = open(AudioDbDetailActivity.class, started(AudioDbDetailActivity.class));
        shows(album.findViewById(R.id.recycler_view), "c.mp3");
    }

    /** An MP3 body with an ID3v1 tag naming the singer and album. */
    static String mp3(String artist, String album) {
        // Ends the body with a 128-byte ID3v1 block: 3 bytes TAG, 30 each for title, artist and
        // album, then 35 for year (4), comment (30) and genre (1). Values must fit their width,
        // because field pads with NUL but does not cut longer values.
        return "audio" + "TAG" + field("title", 30) + field(artist, 30) + field(album, 30) + field("", 4 + 30 + 1);
    }

    private static String field(String value, int length) {
        // Right-pads with NUL up to length; for example, field("25", 30) gives "25" followed by 28
        // NUL characters.
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < length) {
            sb.append('\0');
        }
        return sb.toString();
    }

    static void rows(RecyclerView list, String... names) {
        Host.until("rows " + List.of(names), () -> {
            // The count is checked first so item(list, i) is only asked for rows that exist, and
            // any extra row fails the match.
            if (list.getAdapter().getItemCount() != names.length) {
                return false;
            }
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                shown.add(((TextView) item(list, i).findViewById(R.id.txt_name)).getText().toString());
            }
            return shown.equals(List.of(names));
        }, 10000);
    }
}
