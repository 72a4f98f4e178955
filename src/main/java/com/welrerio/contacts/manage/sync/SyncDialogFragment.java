package com.welrerio.contacts.manage.sync;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.welrerio.contacts_plus.R;
import com.welrerio.sync.service.ISyncMLCallBack;
import com.welrerio.sync.service.ISyncMLService;
import com.welrerio.sync.service.SyncMLService;

/**
 * Runs a two-way sync of the contacts through SyncMLService and shows its phases; it closes when
 * the sync ends. "Run in background" leaves the sync running and tells the host, which closes.
 * The host (a DismissListener) hears when the dialog goes.
 */
public class SyncDialogFragment extends DialogFragment {
    private static final int MODE_TWO_WAY = 200;
    private static final int STATUS_SYNC_ERROR = 3;

    public interface DismissListener {
        void onDismiss();

        void onSelectRunBackground();
    }

    private ServiceConnection mConnection;

    private final ISyncMLCallBack.Stub mCallBack = new ISyncMLCallBack.Stub() {
        @Override
        public void syncBegin() {
        }

        @Override
        public void syncEnd() {
            if (isResumed()) {
                dismiss();
            }
        }

        @Override
        public void handleSyncPhase(int phase) {
            ProgressDialog dialog = (ProgressDialog) getDialog();
            if (dialog != null) {
                dialog.setProgress(phase);
            }
        }

        @Override
        public void updateSyncItemStatus(int item, int status) {
            if (status == STATUS_SYNC_ERROR && getActivity() != null) {
                Toast.makeText(getActivity(), R.string.sync_item_status_sync_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void handleAlertMsg(String msg) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void handleCallBack(String message) {
        }

        @Override
        public void handleRegisterCallBack(String message, boolean registered) {
        }
    };

    public static SyncDialogFragment newInstance() {
        return new SyncDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        Intent intent = new Intent(context, SyncMLService.class);
        intent.putExtra("oms.android.syncml.mode", MODE_TWO_WAY);
        intent.putExtra("oms.android.syncml.items", new int[] { 0 });
        context.startService(intent);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ISyncMLService service = ISyncMLService.Stub.asInterface(binder);
                try {
                    if (service != null) {
                        service.registerCallBack(mCallBack);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(new Intent(context, SyncMLService.class), mConnection, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.sync_contacts_title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(6);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.sync_run_background),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (getActivity() instanceof DismissListener) {
                            ((DismissListener) getActivity()).onSelectRunBackground();
                        }
                    }
                });
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof DismissListener) {
            ((DismissListener) getActivity()).onDismiss();
        }
    }
}
