/*
 * Coordinates one-key account registration and the recognition of the verification SMS that
 * follows it. oneKeyRegister starts registration with this object as the login callback.
 * onAccountLogin updates the IM setting and forwards the result. verifyRegisterSms matches
 * incoming texts against the number set through updateVerifyNumber. init must supply the context
 * used by the callback and the broadcast.
 */
package com.welrerio.richmessage.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.welrerio.account.login.service.AccountService;
import com.welrerio.richmessage.ui.MessageUtils;
import com.umeng.analytics.MobclickAgent;

public class RegisterProxy implements AccountService.IOnAccountLogin {
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static RegisterProxy sPoxy;
    private AccountService.IOnAccountLogin mOneKeyRegisterListener;
    private Context mContext;
    /**
     * Static, so the number outlives any instance. It is cleared after one successful match, so a
     * repeated SMS is not accepted twice.
     */
    private static String mVerifyNumber;
    private static final int HANDLER_NORIFY_RECIVER_REGISTER_SMS = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that first builds the singleton.
     * On a match it broadcasts the account request action through mContext, which init must have
     * set.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_NORIFY_RECIVER_REGISTER_SMS:
                Intent intent = new Intent("android.com.welrerio.richmessage.account_requst");
                mContext.sendBroadcast(intent);
                break;
            }
        }

    };

    private RegisterProxy() {

    }

    public static RegisterProxy getInstance() {
        if (sPoxy == null) {
            sPoxy = new RegisterProxy();
        }
        return sPoxy;
    }

    public void init(Context context) {
        mContext = context;
    }

    public void oneKeyRegister(Context context, AccountService.IOnAccountLogin registerListener) {
        // Each call replaces the previous listener, so only the latest caller receives the
        // forwarded login result.
        mOneKeyRegisterListener = registerListener;
        AccountService accountservice = new AccountService(context);
        accountservice.oneKeyRegister(context, this);
        MobclickAgent.onEvent(context,"One key register");
    }

    public boolean verifyRegisterSms(SmsMessage[] msgs) {
        boolean ret = false;
        if (msgs == null || TextUtils.isEmpty(mVerifyNumber)) {
            return ret;
        }

        // Only the first message part is checked for its address and body.
        String address = msgs[0].getOriginatingAddress();
        String text = msgs[0].getDisplayMessageBody();
        ret = verifyRegisterSms(address, text);

        return ret;
    }

    public boolean verifyRegisterSms(String address, String text) {
        boolean ret = false;
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(text) || TextUtils.isEmpty(mVerifyNumber)) {
            return ret;
        }
        // Example: with mVerifyNumber "4821", the body "4821 It is a verify message for
        // Rich-Message, no need reply." passes both checks. The marker phrases include their
        // leading space, so a body missing the number or either marker returns false.
        if ((text.contains(mVerifyNumber))) {
            if (text.contains(" It is a verify message for Rich-Message, no need reply.")
                    || text.contains(" 这是一条播思消息验证短信，无需回复。")) {
                mVerifyNumber = null;
                mHandler.sendEmptyMessage(HANDLER_NORIFY_RECIVER_REGISTER_SMS);
                ret = true;
            }
        }

        return ret;
    }

    public void updateVerifyNumber(String verifyNumber) {
        mVerifyNumber = verifyNumber;
    }

    @Override
    public void onAccountLogin(boolean sucess, AccountService.AccountSessionData sessionData) {
        if (sucess) {
            MessageUtils.setImEnabled(mContext, true);
        } else {
            MessageUtils.setImEnabled(mContext, false);
        }
        if (mOneKeyRegisterListener != null) {
            mOneKeyRegisterListener.onAccountLogin(sucess, sessionData);
        }
    }
}
