/*
 * Shows when contacts last synced and a text summary of the latest sync-log entry, and opens the
 * sync dialog when the user taps the sync area. Every onResume and every dismissal of that dialog
 * calls flashSyncTime, which sets the time text and restarts QuerySyncLogTask. The task reads the
 * log on a background thread, builds the summary, and shows or hides the content view on the UI
 * thread. mQueryLogTask holds the one live task, which is cancelled before it is replaced and
 * again in onDestroy.
 */
package com.welrerio.contacts.manage.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.contacts.manage.merge.Utils;
import com.welrerio.contacts_plus.R;
import com.welrerio.sync.client.common.ContactLock;
import com.welrerio.sync.client.common.SyncDeviceContext;
import com.welrerio.sync.provider.SyncMLDb;
import com.welrerio.sync.service.LocalSyncMLProvider;
import com.welrerio.syncml.ds.imp.common.Util;

public class SyncMainActivity extends FragmentActivity implements SyncDialogFragment.DismissListener {
    private QuerySyncLogTask mQueryLogTask;

    private TextView mTitle;

    /**
     * Columns are looked up by name through getColumnIndex, so their order here does not matter;
     * _id, syncMode, start, end and source are fetched but never read in this class.
     */
    private static final String[] SYNC_LOG_PROJECTION= {
        "_id",
        "result",
        "syncMode",
        "start",
        "end",
        "source",
        "clientAdd",
        "clientAddFail",
        "clientDel",
        "clientDelFail",
        "clientModify",
        "clientModifyFail",
        "serverAdd",
        "serverAddFail",
        "serverDel",
        "serverDelFail",
        "serverModify",
        "serverModifyFail"
    };

    public static void actionShow(Context context) {
        Intent i = new Intent(context, SyncMainActivity.class);
        context.startActivity(i);
    }

    private void doSync() {
        showDialog();
    }

    private void flashSyncTime() {
        SyncDeviceContext context = new SyncDeviceContext(this);
        // The last anchor is treated as a millisecond timestamp and turned into display text by
        // Util.getTimeStr.
        long timeMillis = context.getLastAnchor();
        String time = Util.getTimeStr(timeMillis, this);
        TextView tvTime = (TextView) findViewById(R.id.last_sync_time_text);
        tvTime.setText(time);

        // Cancelling with interruption means a stale query's onPostExecute never runs, so an older
        // result cannot overwrite a newer one.
        if (mQueryLogTask != null) {
            mQueryLogTask.cancel(true);
            mQueryLogTask = null;
        }
        mQueryLogTask = new QuerySyncLogTask();
        // When Utils.isSDKAvailable() is true the task runs on the shared thread pool executor;
        // otherwise it uses plain execute().
        if (Utils.isSDKAvailable()) {
            mQueryLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mQueryLogTask.execute();
        }
    }

    private void showDialog() {
        // DialogFragment.show() adds the fragment in this transaction,
        // which is also put on the back stack.
        DialogFragment newFragment = SyncDialogFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        newFragment.show(ft, "sync_dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_sync_main_view);
        // This runs before mTitle is assigned on the next line; setHeadTitle defers the text
        // update so that it still works.
        setHeadTitle(R.string.contact_sync);
        mTitle = (TextView) findViewById(R.id.head_title);

        findViewById(R.id.sync_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ContactLock is not idle, a toast shows its error message and no dialog is
                // opened.
                if (!ContactLock.isInIdle()) {
                    Toast.makeText(SyncMainActivity.this, ContactLock.getErrorMsg(SyncMainActivity.this),
                            Toast.LENGTH_LONG).show();
                } else {
                    doSync();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps onPostExecute from calling findViewById on a destroyed activity.
        if (mQueryLogTask != null && !mQueryLogTask.isCancelled()) {
            mQueryLogTask.cancel(true);
        }
    }

    @Override
    public void onDismiss() {
        // Called when SyncDialogFragment is dismissed, so the time and summary show the result of
        // the sync that just ran.
        flashSyncTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        flashSyncTime();
    }

    @Override
    public void onSelectRunBackground() {
        // Choosing to run in the background closes this screen instead of leaving the dialog in
        // front.
        finish();
    }

    protected void setHeadTitle(int resId) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable runs after onCreate returns, when mTitle is set; if no
                // head_title view exists, the activity title is used instead.
                if (mTitle != null)
                    mTitle.setText(resId);
                else
                    setTitle(resId);
            }
        });
        findViewById(R.id.back_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Returns an empty string when the log has no rows or when every count it reads is zero.
     */
    private class QuerySyncLogTask extends AsyncTask<Void, Void, String> {
        /**
         * Each TYPE_ value picks one format string in buildContentItemStr; they are labels only
         * and are never read from the cursor.
         */
        private static final int TYPE_ADD = 0;
        private static final int TYPE_ADD_FAIL = 1;
        private static final int TYPE_DEL = 2;
        private static final int TYPE_DEL_FAIL = 3;
        private static final int TYPE_MODIFY = 4;
        private static final int TYPE_MODIFY_FAIL = 5;

        private String buildContentItemStr(int value, int type) {
            String str = "";
            // A zero count returns an empty string, so a section lists only the operations that
            // happened; an unknown type also returns empty.
            if (value != 0) {
                switch (type) {
                case TYPE_ADD:
                    str = String.format(getString(R.string.sync_result_add), value);
                    break;
                case TYPE_ADD_FAIL:
                    str = String.format(getString(R.string.sync_result_add_fail), value);
                    break;
                case TYPE_DEL:
                    str = String.format(getString(R.string.sync_result_del), value);
                    break;
                case TYPE_DEL_FAIL:
                    str = String.format(getString(R.string.sync_result_del_fail), value);
                    break;
                case TYPE_MODIFY:
                    str = String.format(getString(R.string.sync_result_modify), value);
                    break;
                case TYPE_MODIFY_FAIL:
                    str = String.format(getString(R.string.sync_result_modify_fail), value);
                    break;
                default:
                    break;
                }
            }
            return str;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The selection and sort order are null, so the row used below is whichever one the
            // provider returns first.
            Cursor cursor = LocalSyncMLProvider.query(SyncMLDb.SyncLog.CONTENT_URI, SYNC_LOG_PROJECTION, null, null,
                    null);

            String resultStr = "";
            try {
                // Only the first row is read; an empty cursor leaves resultStr empty.
                if (cursor.moveToNext()) {
                    int result = cursor.getInt(cursor.getColumnIndex("result"));
                    int clientAdd = cursor.getInt(cursor.getColumnIndex("clientAdd"));
                    int clientDel = cursor.getInt(cursor.getColumnIndex("clientDel"));
                    int clientModify = cursor.getInt(cursor.getColumnIndex("clientModify"));
                    int serverAdd = cursor.getInt(cursor.getColumnIndex("serverAdd"));
                    int serverDel = cursor.getInt(cursor.getColumnIndex("serverDel"));
                    int serverModify = cursor.getInt(cursor.getColumnIndex("serverModify"));

                    // A nonzero result also adds the six failure counts; a zero result uses only
                    // the success counts.
                    if (result != 0) {
                        int clientAddFail = cursor.getInt(cursor.getColumnIndex("clientAddFail"));
                        int clientDelFail = cursor.getInt(cursor.getColumnIndex("clientDelFail"));
                        int clientModifyFail = cursor.getInt(cursor.getColumnIndex("clientModifyFail"));
                        int serverAddFail = cursor.getInt(cursor.getColumnIndex("serverAddFail"));
                        int serverDelFail = cursor.getInt(cursor.getColumnIndex("serverDelFail"));
                        int serverModifyFail = cursor.getInt(cursor.getColumnIndex("serverModifyFail"));

                        // A section, label included, is added only when its counts sum to nonzero,
                        // so a side with no activity produces no text at all.
                        if (clientAdd + clientAddFail + clientDel + clientDelFail + clientModify +
                                clientModifyFail != 0) {
                            resultStr = getString(R.string.sync_result_local) +
                                    buildContentItemStr(clientAdd, TYPE_ADD) +
                                    buildContentItemStr(clientAddFail, TYPE_ADD_FAIL) +
                                    buildContentItemStr(clientDel, TYPE_DEL) +
                                    buildContentItemStr(clientDelFail, TYPE_DEL_FAIL) +
                                    buildContentItemStr(clientModify, TYPE_MODIFY) +
                                    buildContentItemStr(clientModifyFail, TYPE_MODIFY_FAIL) + ";";
                        }

                        if (serverAdd + serverAddFail + serverDel + serverDelFail + serverModify +
                                serverModifyFail != 0) {
                            // The server section is appended with a leading space, after the local
                            // section if that one was built.
                            resultStr += " " +
                                getString(R.string.sync_result_server) +
                                buildContentItemStr(serverAdd, TYPE_ADD) +
                                buildContentItemStr(serverAddFail, TYPE_ADD_FAIL) +
                                buildContentItemStr(serverDel, TYPE_DEL) +
                                buildContentItemStr(serverDelFail, TYPE_DEL_FAIL) +
                                buildContentItemStr(serverModify, TYPE_MODIFY) +
                                buildContentItemStr(serverModifyFail, TYPE_MODIFY_FAIL) + ";";
                        }
                    } else {
                        // Example: result 0, clientAdd 3 and every other count 0 gives the local
                        // label plus the add text for 3 plus ";", and no server section.
                        if (clientAdd + clientDel + clientModify != 0) {
                            resultStr = getString(R.string.sync_result_local) +
                                    buildContentItemStr(clientAdd, TYPE_ADD) +
                                    buildContentItemStr(clientDel, TYPE_DEL) +
                                    buildContentItemStr(clientModify, TYPE_MODIFY) + ";";
                        }
                        if (serverAdd + serverDel + serverModify != 0) {
                            resultStr += " " +
                                getString(R.string.sync_result_server) +
                                buildContentItemStr(serverAdd, TYPE_ADD) +
                                buildContentItemStr(serverDel, TYPE_DEL) +
                                buildContentItemStr(serverModify, TYPE_MODIFY) + ";";
                        }
                    }
                }
            } finally {
                // The cursor is closed and then LocalSyncMLProvider is closed, even if reading a
                // column throws.
                cursor.close();
                LocalSyncMLProvider.close();
            }
            // Every section ends with ";", and only the final one is removed; in the example
            // above, the result ends right after the add text.
            return resultStr.endsWith(";") ? resultStr.substring(0, resultStr.length() - 1) : resultStr;
        }

        @Override
        protected void onPostExecute(String resultStr) {
            TextView tvContent = (TextView) findViewById(R.id.last_sync_content_text);
            // Hiding the view with GONE rather than leaving empty text means it takes up no space
            // when there is nothing to report.
            if (TextUtils.isEmpty(resultStr)) {
                tvContent.setVisibility(View.GONE);
            } else {
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(resultStr);
            }
        }
    }
}
