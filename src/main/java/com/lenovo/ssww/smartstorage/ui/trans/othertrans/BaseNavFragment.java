/*
 * Base for the transfer tabs: it holds the owning TransActivity, shared control title ids, a
 * back-press hook that handles nothing by default, and a typed findViewById helper.
 */
package com.lenovo.ssww.smartstorage.ui.trans.othertrans;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lenovo.ssww.smartstorage.R;

public class BaseNavFragment extends Fragment {
    static final int[] TRANS_CONTROL_TITLE = new int[]{R.string.stop_transfer_tasks, R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks, R.string.clear_failed_tasks};
    TransActivity transActivity;

    public boolean onBackPressed() {
        return false;
    }

    public <T extends View> T $(View view, int id) {
        return view.findViewById(id);
    }
}
