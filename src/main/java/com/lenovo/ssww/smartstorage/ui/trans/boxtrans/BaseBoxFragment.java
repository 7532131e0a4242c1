/*
 * Base for the box transfer fragments: it keeps the hosting activity, the shared control-menu
 * titles, a typed view lookup helper, and a back-press hook that consumes nothing by default.
 */
package com.lenovo.ssww.smartstorage.ui.trans.boxtrans;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lenovo.ssww.smartstorage.R;

public class BaseBoxFragment extends Fragment {

    protected BoxTransActivity transActivity;

    /**
     * The order matters: getCmdList treats index 0 as the stop entry and indexes above 1 as the
     * failed-task entries.
     */
    protected static final int[] TRANS_CONTROL_TITLE = {
            R.string.stop_transfer_tasks,
            R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks,
            R.string.clear_failed_tasks
    };


    public <T extends View> T $(View parent, int viewID) {
        return parent.findViewById(viewID);
    }

    public boolean onBackPressed(){
        return false;
    }
}
