/*
 * Passes pushed events to RemoveBackupRootActivity. Only the two-argument onEventAction acts, and
 * only for action type 4 when the JSON has both "progress" and "status"; the other callbacks
 * ignore events.
 */
package com.lenovo.ssww.smartstorage.ui.main.backup;

import com.lenovo.ssww.smartstorage.model.EventMsgManager;

import org.json.JSONException;
import org.json.JSONObject;

class RemoveBackupStatusListener implements EventMsgManager.OnEventMsgListener {

    final RemoveBackupRootActivity activity;

    RemoveBackupStatusListener(RemoveBackupRootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEventMsg(JSONObject eventMsg) {

    }

    @Override
    public void onEventAction(int actionType) {
    }

    @Override
    public void onEventAction(int actionType, JSONObject object) {
        // Progress is written before status, so if reading "status" throws, the new percent stays
        // but the status does not, and checkRemoveBackupRootStatus is not called.
        activity.runOnUiThread(() -> {
            try {
                if (object.has("progress") && object.has("status") && actionType == 4) {
                    activity.removeBackupPercent = object.getInt("progress");
                    activity.removeBackupStatus = object.getInt("status");
                    activity.checkRemoveBackupRootStatus();
                }
            } catch (JSONException e) {
                // ignore exception
            }
        });
    }
}
