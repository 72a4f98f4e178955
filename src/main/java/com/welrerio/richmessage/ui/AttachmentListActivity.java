/*
 * Lists the non-text parts of one MMS message, named by the intent's data uri, and lets the user
 * open or save them or request DRM properties. fillAttachmentList queries the message's part table
 * into mCursor, which stays open until onDestroy. Taps and context menu picks move that cursor to
 * the chosen row, kept in mPosition, and build a part uri from its _id. mAttachUri holds a part
 * that is waiting for a folder pick; it survives instance state, and onActivityResult consumes it
 * to copy the part through persistAttachment.
 */
package com.welrerio.richmessage.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AttachmentListActivity extends ListActivity implements View.OnCreateContextMenuListener {      

    private static final String TAG = "AttachmentListActivity";

    /**
     * Request code that onActivityResult checks before a picked folder triggers the copy.
     */
    private static final int REQUEST_CODE_PICK_FOLDER  = 200;

    private Cursor mCursor;
    private Uri mMessageUri;
    private AttachmentListAdapter mListAdapter;
    /**
     * Row last chosen by a tap or context menu; the save steps move mCursor back to it before
     * reading columns.
     */
    private int mPosition;
    /**
     * Part uri waiting for a destination folder; it is saved and restored with the instance state
     * and cleared after use.
     */
    private Uri mAttachUri;

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        //设置进入和退出动画效果
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);

        mMessageUri = getIntent().getData();
        
        fillAttachmentList();
        getListView().setOnCreateContextMenuListener(this);
        getListView().setCacheColorHint(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The activity owns the cursor and closes it here; the temporary attachment folder is
        // emptied as well.
        if (null != mCursor) {
           mCursor.close();
        }
       
        MessageUtils.ClearFolder(MessageUtils.getAttachmentTmpDir(this),true);
        super.onDestroy();
    }

    /** Fill the attachment list with data. */
    private void fillAttachmentList() {

        Uri partUri = Uri.parse(mMessageUri.toString() + "/part");
        String[] projection = new String[] { "ct",
                "cl", "_data", "_id",
                "ctt_t", "name", "cid" };

        // Drops SMIL, XHTML and text or html parts, except text or html parts whose text and chset
        // columns are both null.
        final String striprestiction = "(ct!=\"application/smil\" AND ct!=\"text/plain\" AND "
                + "ct!=\"text/html\" AND ct!=\"application/vnd.wap.xhtml+xml\") "
                + "OR (ct=\"text/plain\" AND text is null AND chset is null) "
                + "OR (ct=\"text/html\" AND text is null AND chset is null)";
        
        mCursor = SqliteWrapper.query(this, getContentResolver(),
                partUri, projection, striprestiction, null, null);

        mListAdapter = new AttachmentListAdapter(this, mCursor);
        setListAdapter(mListAdapter);
        getListView().invalidateViews();
        // An empty or failed query still installs the adapter, and then an alert explains the
        // empty list.
        if ((null == mCursor) || (mCursor.getCount() < 1)) {
           Log.e(TAG,"Cursor is empty, there's no attachment in MMS: " + mMessageUri);
           showAlert(R.string.menu_view_attachment,R.string.no_attachment_to_view,
                 R.drawable.art_dialog_notice);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        // The chosen row is remembered because onContextItemSelected receives only the menu item,
        // not the position.
        mPosition = info.position;
        mCursor.moveToPosition(mPosition);

        menu.add(R.string.menu_open_attachment)
                .setIcon(android.R.drawable.ic_menu_view);
        menu.add(R.string.menu_save_attachment)
                .setIcon(android.R.drawable.ic_menu_save);

        // The properties entry appears only for DRM content types.
        if (ContentType
                .isDrmType(mCursor.getString(mCursor
                        .getColumnIndexOrThrow("ct")))) {
            menu.add(R.string.menu_property_attachment);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are told apart by their title text, so these strings must match the ones added in
        // onCreateContextMenu; any other title shows the save failure alert.
        String str = item.getTitle().toString();
        long _id;
        Uri mTempUri;
        
        mCursor.moveToPosition(mPosition);        
        String ct = mCursor.getString(mCursor.getColumnIndexOrThrow("ct"));
        
        _id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));       
        mTempUri = Uri.parse("content://mms/part/" + _id);

        if ((null != mTempUri)
                && str.equals(getString(R.string.menu_open_attachment))) {
            MessageUtils.openAttachment(this,mTempUri,ct);
        } else if ((null != mTempUri)
                && str.equals(getString(R.string.menu_save_attachment))) {
            saveAttachment(this, mTempUri);
        } else if ((null != mTempUri)
                && str.equals(getString(R.string.menu_property_attachment))) {
            showDrmProperty(mTempUri);
        } else {
            showAlert(R.string.menu_save_attachment,
                    R.string.fail_to_save_attachment,
                    R.drawable.art_dialog_notice);
        }
        return super.onContextItemSelected(item);
    }


    private void saveAttachment(Context context, Uri uri) {

        Log.d(TAG,"saveAttachment() :  " + uri.toString());

        // Kept in mAttachUri, which onActivityResult hands to persistAttachment when a folder pick
        // returns.
        mAttachUri = uri;

        mCursor.moveToPosition(mPosition);
        String fileName = MessageUtils.getPartName(mCursor);
        String contentType = mCursor.getString(mCursor.getColumnIndexOrThrow("ct"));
        // Errors from the helper are only logged, and no alert is shown from here.
        try {
            MessageUtils.saveAttachment(this, fileName,uri,contentType);
        } catch (Exception e) {
            Log.e(TAG,"Can NOT save attachment!!!",e);
        }
    }

    private void showDrmProperty(Uri uri) {

        // The DRM properties screen is requested by broadcast, with the part uri passed as a
        // string in DRM_FILE_PATH.
        Intent intent = new Intent("android.drmservice.intent.action.SHOW_PROPERTIES");
        intent.putExtra("DRM_FILE_PATH", uri.toString());
        sendBroadcast(intent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        long _id;
        Uri mTempUri;
        String ct;
        // Tapping also records the row, so later save steps use the same part.
        mPosition = position;
        
        mCursor.moveToPosition(position);
        
        _id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
        mTempUri = Uri.parse("content://mms/part/" + _id);
        ct = mCursor.getString(mCursor.getColumnIndexOrThrow("ct"));
        
        if (null != mTempUri) {
            MessageUtils.openAttachment(this, mTempUri, ct);
        } else {
            Log.w(TAG,"The current uri is null");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_FOLDER:
                    // data is read only for the folder request with RESULT_OK; mAttachUri is
                    // cleared afterwards so a later result cannot copy the same part again.
                    persistAttachment(mAttachUri, data.getData());
                    mAttachUri = null;
                    break;
                default:
                    break;
            }
        }
    }

    private void persistAttachment(Uri source, Uri target) {

        // If either uri is missing, the save failure alert is shown and nothing is opened.
        if ((null != source) && (null != target)) {
            InputStream is = null;
            FileOutputStream os = null;

            try {

                byte[] buffer = new byte[1024];
                int size = -1;

                is = getContentResolver().openInputStream(source);

                // The target's scheme-specific part is used as a file path, and free space is
                // measured on its parent directory.
                File file = new File(target.getSchemeSpecificPart());
                StatFs stat = new StatFs(file.getParentFile().toString());
                long mBlockSize = stat.getBlockSize();
                long mAvailBlocks = stat.getAvailableBlocks();
                
                // Free bytes are block size times available blocks, e.g. 1000 free blocks of 4096
                // bytes give 4096000; the copy runs only if the stream's available count fits
                // within that.
                if (is.available() <= (mBlockSize * mAvailBlocks)) {
                    os = new FileOutputStream(new File(target.getSchemeSpecificPart()));                   
                    // Copies in 1024-byte chunks and stops when read returns 0 or -1.
                    while ((size = is.read(buffer)) > 0) {
                        os.write(buffer, 0, size);
                     }
                    // The streams are closed here, before the alert and the scan; the finally
                    // block closes them again on every path, including failures.
                    is.close();
                    os.close();
                    showAlert(R.string.menu_save_attachment,
                          R.string.save_attachment_successfully,
                          R.drawable.art_dialog_notice);
                    mCursor.moveToPosition(mPosition);
         
                    String ct = mCursor.getString(mCursor.getColumnIndexOrThrow("ct"));
                    // If it is a drm type, we need to set the mimetype to the
                    // media scanner.
                    if (ContentType.isDrmType(ct)) {
                        // For DRM parts the scanner gets the real type from ctt_t, or a type
                        // looked up by MessageUtils when ctt_t is null.
                        mCursor.moveToPosition(mPosition); 
                        String realType = mCursor.getString(mCursor.getColumnIndexOrThrow("ctt_t"));
                        if (null != realType) {
                            ct = realType;
                        } else {
                            ct = MessageUtils.getContentType(this, source, ct);
                        }
                    }
                    try {
                        
                        String[] mimeTypes = new String[] { ct };
                       
                        MediaScannerConnection.scanFile(this,
                                new String[] { target.getSchemeSpecificPart().replaceAll("///","/") },
                                mimeTypes, null);
                    } catch (Exception e) {
                        Log.e(TAG,"when getsystem properties, get error="+e.toString());
                    }
                } else {
                    showAlert(R.string.menu_save_attachment,
                            R.string.no_space_left_fail_to_save,
                            R.drawable.art_dialog_notice);
                }
            } catch (FileNotFoundException fe) {
                // A FileNotFoundException is reported as lack of space, and any other failure
                // gives the generic save failure alert.
                Log.e(TAG,"No space left on device",fe);
                showAlert(R.string.menu_save_attachment,
                        R.string.no_space_left_fail_to_save,
                        R.drawable.art_dialog_notice);
            } catch (Exception e) {
                Log.e(TAG,"Can NOT save attachment!!!",e);
                showAlert(R.string.menu_save_attachment,
                        R.string.fail_to_save_attachment,
                        R.drawable.art_dialog_notice);
            } finally {
                StreamUtils.close(is);
                StreamUtils.close(os);
            }
        } else {
            showAlert(R.string.menu_save_attachment,
                    R.string.fail_to_save_attachment,
                    R.drawable.art_dialog_notice);
        }
    }
    private void showAlert(int title, int message, int icon) {

        // The OK button only dismisses the dialog; the listener does nothing else.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        };

        new AlertDialog.Builder(this)
            .setIcon(icon)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, okListener)
            .show();
    }
 
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only a pending part uri is saved, so a recreated activity can still finish a folder
        // pick.
        if (null != mAttachUri) {
            outState.putParcelable("attach_uri", mAttachUri);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
           // A missing key leaves mAttachUri null, and onActivityResult then ends in the failure
           // alert.
           mAttachUri = savedInstanceState.getParcelable("attach_uri");
        }
    }
}
