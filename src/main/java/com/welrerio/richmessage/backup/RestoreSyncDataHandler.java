/*
 * Restores backed-up messages from a sync task into the local message providers, skipping any that
 * already exist on the device. The handler is built with the list of local messages.
 * onPrepareSnapshot turns that list into snapshots, and onPrepareData picks the local items whose
 * snapshot matches a given one. onTransfer receives incoming items, counts them, and inserts each
 * one whose snapshot matches no local item. Insertion is dispatched by item name to SMS, IM or MMS
 * routines, which copy the item's properties, looked up by SyncProxy.QUERY_PROJECTION indices,
 * into provider columns and read the message content from the item's stream.
 */
package com.welrerio.richmessage.backup;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.MultimediaMessagePdu;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduParser;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.model.SmilHelper;
import com.welrerio.richmessage.providers.PduForSummary;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.syncclient.task.DataHandler;
import com.welrerio.syncclient.task.Snapshot;
import com.welrerio.syncclient.task.SyncableItem;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.util.Streams;

class RestoreSyncDataHandler implements DataHandler {

    /**
     * Result list of onPrepareData, cleared rather than replaced on each call, so a list returned
     * earlier changes when the method runs again.
     */
    private List<SyncableItem> mDatas;

    /**
     * Local messages used for matching; may be null when the local query found no rows, which
     * onPrepareSnapshot and onTransfer check for.
     */
    private List<SyncableItem> mRestoreItems;

    private List<Snapshot> mSnapshots;

    private Context         mContext;

    /**
     * Created on the first MMS insert and reused for every later one.
     */
    private PduForSummary   mPduForSummary;

    private int             mRestoreCount;

    protected RestoreSyncDataHandler(final Context context, final List<SyncableItem> restoreItems) {
        mContext = context;
        mRestoreItems = restoreItems;
    }

    /**
     * If return null, that means nothing will be transfered after this
     * operation
     */
    @Override
    public List<SyncableItem> onPrepareData(final List<Snapshot> snapshots) {
        Log.v(SyncProxy.TAG, " on prepare data");
        // For each snapshot only the first local item with an equal snapshot value is added, and a
        // snapshot with no match adds nothing, so the result holds at most one item per snapshot.
        if (null == mDatas) {
            mDatas = new ArrayList<SyncableItem>();
        } else {
            mDatas.clear();
        }

        for (Snapshot snapshot : snapshots) {
            for (SyncableItem item : mRestoreItems) {
                if (snapshot.snapshot.equals(item.snapshot())) {
                    mDatas.add(item);
                    break;
                }
            }
        }

        // An empty match set becomes null, following the contract stated above.
        return mDatas.isEmpty() ? null : mDatas;
    }

    @Override
    public List<Snapshot> onPrepareSnapshot() {
        if (null == mSnapshots) {
            mSnapshots = new ArrayList<Snapshot>();
        } else {
            mSnapshots.clear();
        }
        // With no local items the list stays empty but is still returned, never null.
        if (null != mRestoreItems) {
            for (SyncableItem item : mRestoreItems) {
                // 1: item carries a file, 0: item carries a stream
                if (item.properties().containsKey("file_uri")) {
                    mSnapshots.add(new Snapshot(1, item.snapshot(), item));
                } else {
                    mSnapshots.add(new Snapshot(0, item.snapshot(), item));
                }
            }

            return mSnapshots;
        }
        return mSnapshots;
    }

    @Override
    public boolean onTransfer(SyncableItem[] array) {
        boolean isExist;
        // Each incoming item is compared by snapshot value against every local item, a linear scan
        // per item.
        for (SyncableItem item : array) {
            isExist = false;
            if (null != mRestoreItems) {
                for (SyncableItem restoreItem : mRestoreItems) {
                    if (restoreItem.snapshot().equals(item.snapshot())) {
                        isExist = true;
                        break;
                    }
                }
            }

            // Incremented before the existence check takes effect, so items skipped as already
            // present are counted too; the total is not the number of inserted rows.
            mRestoreCount++;
            if (!isExist) {
                // Inserts are serialized on the shared MessageUtils.LockInsert monitor so they do
                // not interleave with other code that locks on it.
                synchronized (MessageUtils.LockInsert) {
                    insertDB(item);
                }
            }
        }

        Log.v(SyncProxy.TAG, " onTransfer till now restore count:" + mRestoreCount);
        // Always reports success; failures inside the insert methods are only logged.
        return true;
    }

    private void insertDB(SyncableItem item) {
        Log.v(SyncProxy.TAG, " Parse properties finished...Type: " + item.name()
                + item.properties().toString());

        // Items with any other name are not inserted.
        if ("sms".equals(item.name())) {
            insertSms(item);
        } else if ("im".equals(item.name())) {
            insertIm(item);
        } else if ("mms".equals(item.name())) {
            insertMms(item);
        }
    }

    private void insertSms(SyncableItem item) {
        String textBody;
        try {
            // If the body cannot be read the message is dropped and nothing is inserted.
            textBody = StreamUtils.readFromStandardStream(item.stream());
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        ContentValues values = new ContentValues();
        // Indices 1 to 4 of QUERY_PROJECTION are date, date_sent, seen and read, copied under the
        // same column names; reordering that array changes what is restored.
        for (int i = 1; i <= 4; i++) {
            values.put(SyncProxy.QUERY_PROJECTION[i], item.properties()
                    .get(SyncProxy.QUERY_PROJECTION[i]));
        }

        // Index 6 is dr_stat, which must hold a decimal integer for Integer.valueOf; it is
        // converted into the status column.
        values.put("status", TelephonyConstant.MessageSummary.getSmsStatusFromDR(Integer
                .valueOf(item.properties().get(SyncProxy.QUERY_PROJECTION[6]))));
        // The type column takes the msg_box value at index 7, not the type property at index 0.
        values.put("type", item.properties().get(SyncProxy.QUERY_PROJECTION[7]));
        values.put("body", textBody);
        String address = item.properties().get(SyncProxy.QUERY_PROJECTION[9]);
        // A comma-separated address with more than one part marks a broadcast; for example
        // "111,222" splits into 2 parts, while "111," splits into 1 because split drops trailing
        // empty strings.
        boolean isBroadcastSms = !TextUtils.isEmpty(address) ? (address.split(",").length > 1)
                : false;

        if (isBroadcastSms) {
            Log.v(SyncProxy.TAG, " This is a broadcast sms");
            String[] addressArr = address.split(",");
            // Both thread ids come from the full recipient array, so every row written below
            // shares them.
            long threadId = MessageUtils.getOrCreateThreadId(mContext, addressArr);
            long tid = MessageUtils.getOrCreateAndroidThreadId(mContext, addressArr);
            values.put("thread_id", threadId);
            values.put("tid", tid);

            for (String addr : addressArr) {
                // The same ContentValues is reused with only address changed, giving one row per
                // recipient, each inserted with the broadcast=true query parameter.
                values.put("address", addr);
                mContext.getContentResolver().insert(
                        TelephonyConstant.Sms.CONTENT_URI.buildUpon()
                        .appendQueryParameter("broadcast", "true").build(), values);
            }
        } else {
            values.put("address", address);
            mContext.getContentResolver().insert(TelephonyConstant.Sms.CONTENT_URI, values);
        }
    }

    private void insertIm(SyncableItem item) {
        ContentValues values = new ContentValues();

        for (int i = 1; i <= 4; i++) {
            values.put(SyncProxy.QUERY_PROJECTION[i], item.properties()
                    .get(SyncProxy.QUERY_PROJECTION[i]));
        }

        // The presence of the file_uri key decides between a file-carrying IM and a text IM, the
        // same test onPrepareSnapshot uses for its flag.
        if (item.properties().containsKey("file_uri")) {
            // Index 11 is file_uri and index 12 is mimetype.
            String imUri = item.properties().get(SyncProxy.QUERY_PROJECTION[11]);

            values.put("type", item.properties().get(SyncProxy.QUERY_PROJECTION[7]));
            values.put("address", item.properties().get(SyncProxy.QUERY_PROJECTION[9]));
            values.put("file_uri", imUri);
            values.put("mimetype", item.properties().get(SyncProxy.QUERY_PROJECTION[12]));

            // Save file to sdcard
            File file = new File(Uri.parse(imUri).getPath());
            File dirFile = file.getParentFile();
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // An existing file at that path is replaced rather than appended to.
            if (file.exists()) {
                file.delete();
            }

            try {
                file.createNewFile();
                // Streams.copy closes the output stream because its last argument is true; the row
                // is inserted only after the copy completes, so a failed copy inserts no row,
                // though the file may remain.
                Streams.copy(item.stream(), new FileOutputStream(file), true);
                mContext.getContentResolver().insert(TelephonyConstant.IM.CONTENT_URI, values);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            String textBody;
            try {
                textBody = StreamUtils.readFromStandardStream(item.stream());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            values.put("body", textBody);
            values.put("type", item.properties().get(SyncProxy.QUERY_PROJECTION[7]));
            values.put("address", item.properties().get(SyncProxy.QUERY_PROJECTION[9]));

            mContext.getContentResolver().insert(TelephonyConstant.IM.CONTENT_URI, values);
        }

    }

    private void insertMms(SyncableItem item) {
        // The whole PDU is read into memory; its byte length also serves as the fallback m_size
        // below.
        byte[] data = StreamUtils.readToBytes(item.stream());
        if (null == data) {
            Log.e(SyncProxy.TAG, "data == null");
            return;
        }

        PduParser parser = new PduParser(data);
        GenericPdu pdu = parser.parse();
        if (null == pdu) {
            Log.e(SyncProxy.TAG, "Parse pdu failed ");
            return;
        }

        int type = pdu.getMessageType();
        // Only these two types are cast to MultimediaMessagePdu and have their body's attachments
        // marked before persisting.
        if (type == PduHeaders.MESSAGE_TYPE_SEND_REQ
                || type == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            MultimediaMessagePdu mmpPdu = (MultimediaMessagePdu) pdu;
            PduBody body = mmpPdu.getBody();
            SmilHelper.markAttFlag(body);
        }

        // Every type except SEND_REQ ends up in the inbox; the explicit inbox cases repeat the
        // default.
        Uri uri = TelephonyConstant.Mms.Inbox.CONTENT_URI;
        switch (type) {
        case PduHeaders.MESSAGE_TYPE_SEND_REQ:
            uri = TelephonyConstant.Mms.Sent.CONTENT_URI;
            break;
        case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
            uri = TelephonyConstant.Mms.Inbox.CONTENT_URI;
            break;
        case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
            uri = TelephonyConstant.Mms.Inbox.CONTENT_URI;
            break;
        case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
            uri = TelephonyConstant.Mms.Inbox.CONTENT_URI;
            break;
        }

        PduPersister persister = PduPersister.getPduPersister(mContext);
        try {
            // persist returns the URI of the new row, which the following update and summary
            // insert both target.
            uri = persister.persist(pdu, uri);

            ContentValues values = new ContentValues();
            // date and date_sent are divided by 1000 before storing, so for example 1234567
            // becomes 1234; both properties must parse as longs.
            values.put("date", Long.valueOf(item.properties().get(SyncProxy.QUERY_PROJECTION[1]))
                    / 1000L);
            values
                    .put("date_sent",
                            Long.valueOf(item.properties().get(SyncProxy.QUERY_PROJECTION[2])) / 1000L);
            values.put("seen", item.properties().get(SyncProxy.QUERY_PROJECTION[3]));
            values.put("read", item.properties().get(SyncProxy.QUERY_PROJECTION[4]));
            // st takes sr_stat from index 5, and msg_box comes from index 7.
            values.put("st", item.properties().get(SyncProxy.QUERY_PROJECTION[5]));
            values.put("msg_box", item.properties().get(SyncProxy.QUERY_PROJECTION[7]));
            // A size recorded with the item takes precedence over the length of the bytes read.
            if (item.properties().containsKey(SyncProxy.MMS_SIZE)) {
                values.put("m_size", item.properties().get(SyncProxy.MMS_SIZE));
            } else {
                values.put("m_size", data.length);
            }
            mContext.getContentResolver().update(uri, values, null, null);

            if (null == mPduForSummary) {
                mPduForSummary = new PduForSummary(mContext);
            }
            mPduForSummary.insertSummary(uri, pdu);
        } catch (MmsException e) {
            e.printStackTrace();
        }
    }
}
