package com.welrerio.profile;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.account.AccountClient;
import com.welrerio.common.account.AccountException;
import com.welrerio.common.transport.SimpleHttpClient;
import com.welrerio.common.util.BLog;

import java.io.IOException;
import java.util.Map;

/**
 * Uploads the own profile contact to the account server.
 */
public class ProfileSyncService extends IntentService {
    private static final String TAG = "ProfileSyncService";

    public ProfileSyncService() {
        super(TAG);
    }

    public static void actionSyncUpProfile(Context context) {
        context.startService(new Intent(context, ProfileSyncService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AccountProfileInfo info = AccountProfileInfo.create(this);
        Map<String, String> params = info.getUpdateParams();
        if (params == null) {
            return;
        }
        try {
            String result = new AccountClient(this, SimpleHttpClient.get())
                    .updateAccount(AccountAdapter.getSessionId(this), params);
            BLog.d(TAG, "profile uploaded: " + result);
            info.setUploaded(params);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AccountException e) {
            e.printStackTrace();
        }
    }
}
