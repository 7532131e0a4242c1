/*
 * Base for the transfer tabs: it holds the MainActivity reference that subclasses set, a typed
 * view lookup helper, and a back-press hook that intercepts nothing unless overridden.
 */
package com.lenovo.ssww.smartstorage.ui.trans.maintrans;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.ui.MainActivity;

/**
 * @Description: 基础导航页
 */
public class BaseNavFragment extends Fragment {
    static final int[] TRANS_CONTROL_TITLE = {R.string.stop_transfer_tasks, R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks, R.string.clear_failed_tasks};

    MainActivity transActivity;

    public <T extends View> T $(View parent, int id) {
        return parent.findViewById(id);
    }

    /**
     * 是否内部捕获返回事件, override back event
     *
     * @return 是否拦截
     */
    public boolean onBackPressed() {
        return false;
    }
}
