package com.welrerio.contacts.manage.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.welrerio.common.contact.ContactsHelper;
import com.welrerio.contacts_plus.R;

/**
 * Asks to sync the contacts of the com.welrerio account now. "Sync now" hands the sync to the
 * system's sync of that account and stays; "run in background" does the same and tells the host
 * to close. The host (a DismissListener) hears when the dialog goes.
 */
public class SyncDialogFragment extends DialogFragment {

    public interface DismissListener {
        void onDismiss();

        void onSelectRunBackground();
    }

    public static SyncDialogFragment newInstance() {
        return new SyncDialogFragment();
    }

    private void requestSync() {
        ContactsHelper.requestContactsSyncOnAccount(ContactsHelper.getWelrerioAccount(getActivity()));
        Toast.makeText(getActivity(), R.string.contact_sync_launched, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sync_contacts_title)
                .setPositiveButton(R.string.do_sync_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSync();
                    }
                })
                .setNeutralButton(R.string.sync_run_background, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSync();
                        if (getActivity() instanceof DismissListener) {
                            ((DismissListener) getActivity()).onSelectRunBackground();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof DismissListener) {
            ((DismissListener) getActivity()).onDismiss();
        }
    }
}
