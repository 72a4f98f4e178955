/*
 * Handles two broadcast actions. The verify number action hands its verifyNumber extra to the
 * RegisterProxy singleton. The abroad register result action records a success or failure
 * analytics event from its boolean result extra, and any other action is ignored.
 */
package com.welrerio.richmessage.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrerio.account.login.impl.AccountOperator;
import com.umeng.analytics.MobclickAgent;

public class VerifyNumberReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals("com.welrerio.richmessage.verify.number")){
			String verifyNumber = intent.getStringExtra("verifyNumber");
			RegisterProxy proxy = RegisterProxy.getInstance();
			proxy.updateVerifyNumber(verifyNumber);
		} else if (action.equals(AccountOperator.ABROAD_REGISTER_RESULT)) {
            // A missing extra reads as false, so it is counted as a failure.
            boolean result = intent.getBooleanExtra("result", false);
            if (result) {
                MobclickAgent.onEvent(context,
                        UmengEvent.ABROAD_REGISTER_SUCCESS_COUNT);
            } else {
                MobclickAgent.onEvent(context,
                        UmengEvent.ABROAD_REGISTER_FAILED_COUNT);
            }
        }
	}

}
