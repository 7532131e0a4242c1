package com.lenovo.ssww.smartstorage.ui.main;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.BaseFooterView;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Test support for the device-file screens: the device folder, lists, dialogs and started screens. */
public final class FileJobs {
    private FileJobs() {
    }

    /** Puts a file into the device stand-in's folder at a device path such as public\a.txt. */
    public static File put(String devicePath, String content) throws Exception {
        File file = new File(Host.deviceFolder, devicePath.replace('\\', File.separatorChar));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Puts a file whose time on the device is the given number of seconds since 1970. */
    public static File put(String devicePath, String content, long seconds) throws Exception {
        File file = put(devicePath, content);
        file.setLastModified(seconds * 1000);
        return file;
    }

    public static File onDevice(String devicePath) {
        return new File(Host.deviceFolder, devicePath.replace('\\', File.separatorChar));
    }

    /** Gives the app all-files access, as the user does on its settings page. */
    public static void grantAllFiles() {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    public static View item(RecyclerView list, int position) {
        layout(list);
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void clickItem(RecyclerView list, int position) {
        item(list, position).performClick();
    }

    public static void longClickItem(RecyclerView list, int position) {
        item(list, position).performLongClick();
    }

    /** The names of the device files a list shows. */
    @SuppressWarnings("unchecked")
    public static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Object o : ((BaseQuickAdapter<Object, ?>) list.getAdapter()).getData()) {
            names.add(((OneFile) o).getName());
        }
        return names;
    }

    /** Waits until the list shows exactly these names, in this order. */
    public static void shows(RecyclerView list, String... names) {
        Host.until("list " + List.of(names), () -> names(list).equals(List.of(names)), 10000);
    }

    /** The next screen (or system intent) the app starts. */
    public static Intent started() {
        Intent[] found = new Intent[1];
        Host.until("a started screen", () -> (found[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        return found[0];
    }

    /** Waits for the app to start the given screen class and returns its intent. */
    public static Intent started(Class<?> type) {
        Intent[] found = new Intent[1];
        Host.until("start of " + type.getSimpleName(), () -> {
            Intent it;
            while ((it = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (it.getComponent() != null && it.getComponent().getClassName().equals(type.getName())) {
                    found[0] = it;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    public static void clearStarted() {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** Taps a button the way a finger does: only an enabled, clickable one reacts. */
    public static void tap(View button) {
        if (!button.isEnabled() || !button.isClickable()) {
            throw new AssertionError("the button can't be pressed");
        }
        button.performClick();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.run(100);
    }

    /** Clicks the view showing exactly this text in the latest dialog. */
    public static void clickText(String text) {
        View view = find(dialog().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog");
        }
        view.performClick();
        Host.run(100);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a row of the drop-down menu (popup window) the activity shows last. */
    public static void clickMenu(Activity activity, int position) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = null;
        for (View v : views) {
            ListView found = listIn(v);
            menu = found != null ? found : menu;
        }
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        Host.run(100);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pulls the list up past its end: the footer starts loading the next page. */
    public static void loadMore(Activity activity) throws Exception {
        java.lang.reflect.Method start = BaseFooterView.class.getDeclaredMethod("startLoad");
        start.setAccessible(true);
        start.invoke(activity.findViewById(R.id.pull_load_more_footer));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
