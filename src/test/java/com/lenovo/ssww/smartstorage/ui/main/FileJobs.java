package com.lenovo.ssww.smartstorage.ui.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.BaseFooterView;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** Test support for the device-file screens: their lists, menus, pages and texts. */
public final class FileJobs {
    private FileJobs() {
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

    /** Waits until the activity's fragment of the given type has its view and returns its list. */
    public static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type) {
        RecyclerView[] list = new RecyclerView[1];
        Host.until(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.recycler_view);
                }
            }
            return list[0] != null;
        }, 10000);
        return list[0];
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
