/*
 * Receives two broadcast actions and forwards the intent's extras to the ImTransport singleton.
 * Text notifications go to handleImTextReceived, file notifications go to handleImFileReceived,
 * and any other action is ignored.
 */
package com.welrerio.richmessage.xmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class XmessageReceiver extends BroadcastReceiver {
	private static final String TAG = "XmessageReceiver";
	private Context mContext;
	/**
	 * Bit mask tested by ImTransportUtils.isxMessageOnline.
	 */
	public static final int IM_CAPABILITY_IDENTIFY = 0x1000;
	public static final int IM_APP_ID = 13;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		final String action = intent.getAction();
		if ("com.welrerio.notification.notify".equals(action)) {
			Bundle bundle = intent.getExtras();
			ImTransport.getInstance(context).handleImTextReceived(bundle);
		} else if ("com.welrerio.notification.file".equals(action)) {
		    Bundle bundle = intent.getExtras();
            ImTransport.getInstance(context).handleImFileReceived(bundle);
        }
	}
}
