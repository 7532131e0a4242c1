/*
 * Receives P2P status broadcasts, unpacks the session id, connection type and error code from the
 * nested bundle, logs a readable connection label, and hands the three values to an optional
 * listener.
 */
package com.alvoza.helper.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alvoza.helper.utils.ILog;

public class M2MStatusReceiver extends BroadcastReceiver{
	private static final String TAG = "M2MStatusReceiver";
	private OnM2MChangeListener onM2MChangeListener;

	public M2MStatusReceiver(OnM2MChangeListener onM2MChangeListener) {
		this.onM2MChangeListener = onM2MChangeListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		if (action.equals("BROADCAST_P2P_STATUS_CHANGE_ACTION")) {
			Bundle p2pStatusChangeBundle = intent.getBundleExtra("P2P_STATUS_CHANGE");
			String sid = p2pStatusChangeBundle.getString("KEY_SID");
			int m2mType = p2pStatusChangeBundle.getInt("KEY_TYPE");
			int errorCode = p2pStatusChangeBundle.getInt("KEY_ERROR_CODE");
			ILog.e(TAG, "M2M Status change SID " + sid + " type " + m2mType + " errorcode " + errorCode);
			// Type 1 is logged as LAN, 2 and 4 as P2P, 8 as relay and 0 as connection; any other
			// positive value logs the connection time instead, and negative values log nothing
			// extra.
			switch (m2mType)
			{
				case 1 :
				ILog.e(TAG, "M2M connect type : LAN");
				break;
				case 2 :
				case 4 :
				ILog.e(TAG, "M2M connect type : P2P");
				break;
				case 8 :
				ILog.e(TAG, "M2M connect type : RELAY");
				break;
				case 0 :
				ILog.e(TAG, "M2M connect type : CONNECTION");
				break;
				default :
				if (m2mType > 0)
					ILog.e(TAG, "M2M connection time : " + p2pStatusChangeBundle.getInt("KEY_CONNECTION_TIME"));
				break;
			}
			p2pStatusChangeBundle.getInt("KEY_PINGTIME");
			// The listener is called for every such broadcast whatever the type, and it may be
			// null.
			if(onM2MChangeListener!=null)
				onM2MChangeListener.onM2MChange(sid, m2mType, errorCode);
		}
	}
}
