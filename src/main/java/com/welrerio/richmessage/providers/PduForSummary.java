/*
 * Keeps a message-summary table in step with stored MMS messages. insert persists a PDU through
 * PduPersister and then calls insertSummary. insertSummary reads the stored row back, maps it to a
 * main thread, derives text, attachment and status columns from the PDU and its SMIL layout, and
 * inserts one summary row. Delivery and read indications instead update the status of the summary
 * row of the matching sent message. updateBodySummary and updateHeaderSummary rewrite columns of
 * an existing summary row, matched by type 1 and the message id, and each write ends with a change
 * notification on the summary content URI.
 */
package com.welrerio.richmessage.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.DeliveryInd;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.MultimediaMessagePdu;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduPart;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.ReadOrigInd;
import com.welrerio.richmessage.mms.pdu.ReadRecInd;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.util.DraftCache;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stateless apart from the context and resolver captured at construction, so one instance can
 * serve any number of messages; every summary row it writes or matches uses type 1 for MMS and the
 * stored MMS row id as mid.
 */
public class PduForSummary {
    private static final String TAG = "PduSummary";
    /**
     * Used for the SqliteWrapper calls, the thread-id helpers and DraftCache lookups.
     */
    private Context mContext;
    /**
     * Shared by every query, insert, update and notification in this class.
     */
    private ContentResolver mContentResolver;

    public PduForSummary(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /** 
     * insert summary value mainly by Pdu
     * 
     * @param uri    mms/sms/draft
     * @param pdu    pdu of the stored message
     * 
     * @return summary uri
     */
    public Uri insertSummary(Uri uri, GenericPdu pdu) {
        // The message type picks the path. Delivery and read indications only change the status of
        // an existing summary and produce no row of their own, so they return null.
        int mtype = pdu.getMessageType();
        // special events: modify outer status for mms, no need to insert summary
        // event: notify the delivery status (delivery indication)
        if (mtype == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) {
            updateDRStatus(pdu);
            return null;
        } else if (mtype == PduHeaders.MESSAGE_TYPE_READ_ORIG_IND
                || mtype == PduHeaders.MESSAGE_TYPE_READ_REC_IND) {
            // read orig / read rec indication
            updateRRStatus(pdu, mtype);
            return null;
        }
        // Columns read back from the stored MMS row at uri; the PDU alone does not carry the row
        // id, box, seen/read flags or status.
        String[] pro = new String[] { "_id", "thread_id",
                "date", "date_sent", "read",
                "msg_box", "st", "seen" };
        Uri summaryUri = null;
        Cursor c = SqliteWrapper.query(mContext, mContentResolver, uri, pro, null, null, null);
        // An empty or null cursor means the stored row was not found; nothing is inserted and null
        // is returned.
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            ContentValues xvalues = new ContentValues();
            // The stored date is multiplied by 1000 (seconds to milliseconds, for example
            // 1700000000 becomes 1700000000000), while date_sent is copied unscaled.
            long date = 1000L * c.getLong(c.getColumnIndexOrThrow("date"));
            long date_sent = c.getLong(c.getColumnIndexOrThrow("date_sent"));
            long tid = c.getLong(c.getColumnIndexOrThrow("thread_id"));
            int msg_box = c.getInt(c.getColumnIndexOrThrow("msg_box"));

            // A non-positive thread id on the stored row is replaced by a thread looked up or
            // created from the PDU's address set.
            if (tid <= 0) {
                tid = TelephonyConstant.Threads.getOrCreateThreadId(mContext, getAddress(pdu));
            }
            // The summary is filed under the main thread id, not the thread id of the stored row.
            // saveAndroidThreadId records the link between the two so the stored thread can be
            // found from the summary's thread.
            long thread_id = TelephonyConstant.MainThreads.getOrCreateThreadId(mContext,
                    getAddress(pdu));
            // save
            TelephonyConstant.MainThreads.saveAndroidThreadId(mContext, thread_id, tid);

            // mid ties the summary to the stored MMS row; the update methods and the draft cleanup
            // below match on it.
            xvalues.put("mid", c.getLong(c
                    .getColumnIndexOrThrow("_id")));
            // 1 = mms
            xvalues.put("type", 1);

            xvalues.put("thread_id", thread_id);
            xvalues.put("date", date);
            xvalues.put("date_sent", date_sent);
            xvalues.put("read", c.getInt(c
                    .getColumnIndexOrThrow("read")));
            xvalues.put("seen", c.getInt(c
                    .getColumnIndexOrThrow("seen")));

            // The grouping date is derived from the millisecond date computed above, not from the
            // raw column.
            xvalues.put("grp_date", TelephonyConstant.MessageSummary
                    .getGroupDate(date));
            // remove the '[' and ']' of the set's string form
            String address = getAddress(pdu).toString();
            // The address set prints as "[a, b]", so text between the first '[' and the first ']'
            // is kept. For a set holding "+111" and "+222" this gives "+111, +222" or "+222,
            // +111", since HashSet order is not defined.
            String finalAddress = address
                    .substring(address.indexOf("[") + 1, address.indexOf("]"));
            xvalues.put("address", finalAddress);
            xvalues.put("sr_stat", c.getInt(c
                    .getColumnIndexOrThrow("st")));
            xvalues.put("msg_box", msg_box);
            // Notification indications carry no body yet, so body-derived columns and report
            // statuses are only filled for the other types.
            if (mtype != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
                xvalues.put("dr_stat", getDRStatus(uri, pdu));
                xvalues.put("rr_stat", getRRStatus(pdu));

                PduBody body = ((MultimediaMessagePdu) pdu).getBody();
                Document dom = getSmilDom(body);

                // has_att is 0 when there is no body; otherwise getHasAtt must agree and the body
                // must have at least one part.
                boolean has_att = (body == null ? false : (getHasAtt(body, dom) && (body
                        .getPartsNum() > 0)));
                xvalues.put("has_att", b2i(has_att));
                xvalues.put("text_body", getFirstText(body, dom));

                // get attachment
                PduPart pduPart = getFirstAttachment(body);
                if (pduPart != null) {
                    xvalues.put("file_uri", pduPart.getDataUri()
                            .toString());
                    xvalues.put("mimetype", new String(pduPart
                            .getContentType()));
                }
                EncodedStringValue sub = ((MultimediaMessagePdu) pdu).getSubject();
                if (sub != null)
                    xvalues.put("subject", sub.getString());

                // complex is 1 for a single-page attachment, 2 for a single-page text and 0
                // otherwise. The first two tests cannot both hold for the same body, since one
                // needs no text element and two parts, and the other needs one part or exactly one
                // text element.
                int complexType = 0;
                if (isSinglePageAttachment(body, dom, pdu))
                    complexType = 1;
                else if (isSinglePageText(body, dom))
                    complexType = 2;
                xvalues.put("complex", complexType);
            } else {
                EncodedStringValue sub = ((NotificationInd) pdu).getSubject();
                if (sub != null)
                    xvalues.put("subject", sub.getString());
                // Only a zero status copied from the stored row is replaced by 135; any other
                // value is kept.
                if (xvalues.getAsInteger("sr_stat") == 0)
                    xvalues.put("sr_stat", 135);

            }
            // insert to summary db
            summaryUri = SqliteWrapper.insert(mContext, mContentResolver,
                    TelephonyConstant.MessageSummary.CONTENT_URI, xvalues);
            // The cursor is closed only after the insert because the values above are read from it
            // until then.
            c.close();

            // delete the sms from telephony if necessary
            // this is special,if insert this summary for draft message (box 3)
            if (msg_box == 3 && DraftCache.getInstance().hasDraft(thread_id)) {
                // delete sms draft
                mContext.getContentResolver().delete(
                        TelephonyConstant.Sms.CONTENT_URI,
                        "thread_id = " + tid + " and type = 3", null);

                // delete sms draft summary
                mContext.getContentResolver().delete(
                        TelephonyConstant.MessageSummary.SMS_CONTENT_URI,
                        "thread_id = " + thread_id + " and msg_box = 3", null);
                // delete old pdu draft
                mContext.getContentResolver().delete(
                        TelephonyConstant.Mms.CONTENT_URI,
                        "thread_id = " + tid + " and _id !=" + uri.getLastPathSegment()
                                + " and msg_box = 3", null);
                // delete old pdu draft summary
                mContext.getContentResolver().delete(
                        TelephonyConstant.MessageSummary.MMS_CONTENT_URI,
                        "thread_id = " + thread_id + " and mid !=" + uri.getLastPathSegment()
                                + " and msg_box = 3", null);
            }
            // The draft flag is set whether or not older drafts were removed, so a later save into
            // the same thread takes the cleanup branch.
            if (msg_box == 3) {
                DraftCache.getInstance().setDraftState(thread_id, true);
            }
            notifyChange();
        } else {
            Log.w(TAG, "error,cannot find uri:" + uri);
            if (c != null) {
                c.close();
            }
        }
        return summaryUri;
    }
  
    /**
     * update body for pdu to summary table
     */
    public void updateBodySummary(Uri uri, PduBody body, GenericPdu pdu) {
        // Rebuilds only the body-derived columns; address, thread, date and status columns of the
        // existing row are left untouched.
        ContentValues xvalues = new ContentValues();
        Document dom = getSmilDom(body);
        // Same has_att rule as in insertSummary: 0 for a null body, otherwise getHasAtt combined
        // with a non-zero part count.
        boolean has_att = (body == null ? false : (getHasAtt(body, dom) && (body.getPartsNum() > 0)));

        xvalues.put("has_att", b2i(has_att));
        // get complex, maybe first page is not the same as body rule
        int complexType = 0;
        // The subject check inside isSinglePageAttachment reads the passed pdu, so a body with one
        // media part still gets 0 here when that pdu has a subject.
        if (isSinglePageAttachment(body, dom,pdu)) {
            complexType = 1;
        } else if (isSinglePageText(body, dom)) {
            complexType = 2;
        }
        xvalues.put("complex", complexType);
        xvalues.put("text_body", getFirstText(body, dom));
        // get attachment
        PduPart pduPart = getFirstAttachment(body);
        // When the new body has no attachment part, file_uri and mimetype are not written and any
        // earlier values stay in the row.
        if (pduPart != null) {
            xvalues.put("file_uri", pduPart.getDataUri()
                    .toString());
            xvalues.put("mimetype", new String(pduPart
                    .getContentType()));
        }
        // The last path segment of uri is taken as the MMS row id; the update matches only MMS
        // summaries with that mid.
        String where = "type = 1 AND mid = " + uri.getLastPathSegment();
        SqliteWrapper.update(mContext, mContentResolver,
                TelephonyConstant.MessageSummary.CONTENT_URI, xvalues, where, null);
        notifyChange();

    }

    /**
     * Applies header changes of a send request to its summary. Each column except address is
     * written only when the matching key is present in values, so callers pass just the keys they
     * changed.
     */
    public void updateHeaderSummary(Uri uri, SendReq sendReq, ContentValues values) {
        ContentValues xvalues = new ContentValues();

        // set address
        String address = getAddress(sendReq).toString();
        String finalAddress = address.substring(address.indexOf("[") + 1,
                address.indexOf("]"));
        xvalues.put("address", finalAddress);
        // dr stat
        if (values.containsKey("d_rpt"))
            xvalues
                    .put("dr_stat",
                            getDRStatus(uri, sendReq));
        // rr stat
        if (values.containsKey("rr"))
            xvalues
                    .put("rr_stat",
                            getRRStatus(values.getAsInteger("rr").intValue()));
        // thread id
        if (values.containsKey("thread_id")) {
            // As in insertSummary, the stored thread id from values is linked to the main thread
            // for the send request's recipients, and the summary stores the main thread id.
            long mainThreadId = TelephonyConstant.MainThreads.getOrCreateThreadId(mContext,
                    getAddress(sendReq));
            TelephonyConstant.MainThreads.saveAndroidThreadId(mContext, mainThreadId,
                    values.getAsLong("thread_id"));
            xvalues.put("thread_id", mainThreadId);
        }
        // date
        if (values.containsKey("date"))
            xvalues.put("date", 1000L*values
                    .getAsLong("date"));

        if (xvalues.size() != 0) {
            String where = "type = 1 AND mid = " + uri.getLastPathSegment();
            SqliteWrapper.update(mContext, mContentResolver,
                TelephonyConstant.MessageSummary.CONTENT_URI, xvalues, where, null);
            notifyChange();
        }
    }

    /**
     * Observers of the summary content URI are told after every insert, update and draft cleanup
     * in this class.
     */
    private void notifyChange() {
        mContentResolver.notifyChange(
                TelephonyConstant.MessageSummary.CONTENT_URI, null);
    }

    /**
     * Finds the sent message a delivery indication refers to by its message id and writes the
     * converted delivery status into that message's summary. Only the first matching row is
     * updated, and an unmatched indication is logged and dropped.
     */
    private void updateDRStatus(GenericPdu pdu) {
        String msg_id;
        int drst, sts;
        msg_id = new String(((DeliveryInd) pdu).getMessageId());
        Log.d(TAG, "DR msg_id:" + msg_id);
        sts = ((DeliveryInd) pdu).getStatus();
        Log.d(TAG, "DR status:" + sts);
        // The raw status goes through the same mapping as the report-status lookup in getDRStatus,
        // so both sources store values in the same range 1 to 4.
        drst = convertStatusToDRStatus(sts);
        String[] pro = new String[] { "_id" };
        // the related message is a send request (128)
        String w = "m_type = 128 AND m_id = ?";
        Cursor csr = null;      
        try{
            csr = SqliteWrapper.query(mContext, mContentResolver,
                    TelephonyConstant.Mms.CONTENT_URI, pro, w, new String[] { msg_id }, null);
            // The summary row is found by the MMS row id from the query, not by the message id
            // from the indication.
            if (csr != null && csr.getCount() != 0) {
                csr.moveToFirst();
                long id = csr.getLong(0);
                Log.d(TAG, "find DR related mms id:" + id);
                ContentValues xvalues = new ContentValues();
                xvalues.put("dr_stat", drst);
                String where = "type = 1 AND mid = " + id;
                SqliteWrapper.update(mContext, mContentResolver,
                        TelephonyConstant.MessageSummary.CONTENT_URI, xvalues, where, null);
                notifyChange();
            } else {
                Log.w(TAG, "related mms is not found");
            }
        }finally{
            if (null != csr) csr.close();
        }

    }

    /**
     * rr_stat here takes the raw read status when it is READ_STATUS_READ or
     * READ_STATUS__DELETED_WITHOUT_BEING_READ, and 0 for any other value. If no send request
     * matches, nothing is logged or changed.
     */
    private void updateRRStatus(GenericPdu pdu, int pduType) {
        String msg_id = "";
        int rrst = 0, sts = 0;
        // Read-origin and read-receipt indications differ only in their class; both give a message
        // id and a read status, handled the same way.
        if (pduType == PduHeaders.MESSAGE_TYPE_READ_ORIG_IND) {
            ReadOrigInd rpduOrigInd = (ReadOrigInd) pdu;
            msg_id = new String(rpduOrigInd.getMessageId());
            sts = rpduOrigInd.getReadStatus();
            switch (sts) {
            case PduHeaders.READ_STATUS_READ:
                rrst = PduHeaders.READ_STATUS_READ;
                break;
            case PduHeaders.READ_STATUS__DELETED_WITHOUT_BEING_READ:
                rrst = PduHeaders.READ_STATUS__DELETED_WITHOUT_BEING_READ;
                break;
            }
        } else if (pduType == PduHeaders.MESSAGE_TYPE_READ_REC_IND) {
            ReadRecInd rpduRecInd = (ReadRecInd) pdu;
            msg_id = new String(rpduRecInd.getMessageId());
            sts = rpduRecInd.getReadStatus();
            switch (sts) {
            case PduHeaders.READ_STATUS_READ:
                rrst = PduHeaders.READ_STATUS_READ;
                break;
            case PduHeaders.READ_STATUS__DELETED_WITHOUT_BEING_READ:
                rrst = PduHeaders.READ_STATUS__DELETED_WITHOUT_BEING_READ;
                break;
            }
        }
        String[] pro = new String[] { "_id" };
        // Same lookup as in updateDRStatus: the send request whose m_id equals the indication's
        // message id.
        String w = "m_type = 128 AND m_id = ?";
        Cursor csr = null;      
        try{
            csr = SqliteWrapper.query(mContext, mContentResolver,
                    TelephonyConstant.Mms.CONTENT_URI, pro, w, new String[] { msg_id }, null);
            if (csr != null && csr.getCount() != 0) {
                csr.moveToFirst();
                long id = csr.getLong(0);
                ContentValues xvalues = new ContentValues();
                xvalues.put("rr_stat", rrst);
                String where = "type = 1 AND mid = " + id;
                SqliteWrapper.update(mContext, mContentResolver,
                        TelephonyConstant.MessageSummary.CONTENT_URI, xvalues, where, null);
                notifyChange();
            }
        }finally{
            if (null != csr) csr.close();
        }
    }

    /** get set of address of sender and receivers */
    private HashSet<String> getAddress(GenericPdu pdu) {
        // Builds the address set used for thread lookup and for the summary's address column.
        // Notification and retrieve-confirmation PDUs give their sender, send requests give To and
        // Cc together, and any other type gives null.
        final int mtype = pdu.getMessageType();
        // A set, so an address listed in both To and Cc, or twice in To, appears once.
        HashSet<String> recipients = new HashSet<String>();
        if (mtype == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            final EncodedStringValue from = ((NotificationInd) pdu).getFrom();
            if (from != null) {
                recipients.add(from.getString());
            }
        } else if (mtype == PduHeaders.MESSAGE_TYPE_SEND_REQ) {
            // Null arrays and null entries are skipped, so a send request with no recipients gives
            // an empty set rather than null.
            final EncodedStringValue[] tolist = ((SendReq) pdu).getTo();
            final EncodedStringValue[] cclist = ((SendReq) pdu).getCc();
            if (tolist != null) {
                for (EncodedStringValue v : tolist) {
                    if (v != null)
                        recipients.add(v.getString());
                }
            }
            if (cclist != null) {
                for (EncodedStringValue v : cclist) {
                    if (v != null)
                        recipients.add(v.getString());
                }
            }
        } else if (mtype == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            final EncodedStringValue from = ((RetrieveConf) pdu).getFrom();
            if (from != null) {
                recipients.add(from.getString());
            }
        } else {
            recipients = null;
        }
        return recipients;
    }

    /**
     * Send requests derive their status from the delivery-report request; every other type,
     * including retrieve confirmations, keeps 129.
     */
    private int getDRStatus(Uri uri, GenericPdu pdu) {
        int sts = 129;
        switch (pdu.getMessageType()) {
        case PduHeaders.MESSAGE_TYPE_SEND_REQ:
            sts = getDRStatus(uri, ((SendReq) pdu).getDeliveryReport());
            break;
        case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
            sts = 129;
            break;
        default:
        }

        return sts;
    }

    /**
     * Get delivery status
     */
    private int getDRStatus(Uri uri, int sts) {
        // A delivery report that was not requested gives 0. When one was requested, the
        // report-status path for this message id is queried. The first row's d_rpt is converted,
        // no rows leave 129, and a null cursor gives 1.
        int ret = 129;
        if (sts == PduHeaders.VALUE_YES) {
            // means only for one address, one deliver report
            final Uri reportStatusUri = Uri.withAppendedPath(
                    TelephonyConstant.Mms.REPORT_STATUS_URI, uri.getLastPathSegment());
            Cursor c = SqliteWrapper.query(mContext, mContentResolver,
                    reportStatusUri, new String[] { "d_rpt" },
                    null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        final int status = c.getInt(0);
                        ret = convertStatusToDRStatus(status);
                    }
                } finally {
                    c.close();
                }
            } else {
                ret = 1;
            }
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Reads the read-report request flag from send requests and retrieve confirmations; other
     * types count as VALUE_NO and so map to 0.
     */
    private int getRRStatus(GenericPdu pdu) {
        int sts = PduHeaders.VALUE_NO;
        switch (pdu.getMessageType()) {
        case PduHeaders.MESSAGE_TYPE_SEND_REQ:
            sts = ((SendReq) pdu).getReadReport();
            break;
        case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
            sts = ((RetrieveConf) pdu).getReadReport();
            break;
        default:
        }
        return getRRStatus(sts);
    }

    /**
     * Maps a read report request of VALUE_YES to 1 and everything else to 0.
     */
    private int getRRStatus(int sts) {
        int ret = 0;
        if (sts == PduHeaders.VALUE_YES) {
            ret = 1;
        }
        return ret;
    }

    /*
     * turn body of mms from part to smil dom if there is no
     * smil,return null
     */
    private Document getSmilDom(PduBody body) {
        // Returns null for a null body, for a body without an "application/smil" part, or when
        // parsing fails. Callers treat null as having no layout, and every layout test in this
        // class returns its default then.
        Document dom = null;
        Document document = null;
        ByteArrayInputStream ism = null;
        if (body != null) {
            boolean find = false;
            // The first part whose content type is exactly "application/smil" is parsed; later
            // SMIL parts are ignored.
            for (int i = 0; i < body.getPartsNum(); i++) {
                PduPart part = body.getPart(i);
                if (TextUtils.equals(new String(part.getContentType()),
                        "application/smil")) {
                    ism = new ByteArrayInputStream(part.getData());
                    find = true;
                    break;
                }
            }
            if (find) {
                try {
                    final DocumentBuilderFactory dbf = DocumentBuilderFactory
                            .newInstance();
                    // External general and parameter entities are turned off when the parser
                    // supports those features; a parser that rejects them still builds and parses
                    // as before.
                    try {
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                        // feature not supported by this parser
                    }
                    final DocumentBuilder db = dbf.newDocumentBuilder();
                    dom = db.parse(ism);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to create DocumentBuilder: " + e);
                }
                document = dom;
            }
        }
        return document;
    }

    private boolean getHasAtt(PduBody body, Document dom) {
        // With no SMIL layout the body is assumed to have an attachment. With a layout, any img,
        // audio or video element anywhere means true.
        boolean result = true;
        if (dom != null) {
            NodeList imglist = dom.getElementsByTagName("img");
            if (imglist != null && imglist.getLength() > 0) {
                result = true;
            } else {
                NodeList audiolist = dom.getElementsByTagName("audio");
                if (audiolist != null && audiolist.getLength() > 0) {
                    result = true;
                } else {
                    NodeList videolist = dom.getElementsByTagName("video");
                    if (videolist != null && videolist.getLength() > 0) {
                        result = true;
                    } else {
                        NodeList textlist = dom.getElementsByTagName("text");
                        // Without media elements, the text-element count plus one for the SMIL
                        // part is compared with the part count. A SMIL part, two text parts and
                        // two text elements give 3 >= 3, so false. A fourth unreferenced part
                        // gives 3 >= 4, so true.
                        if (textlist.getLength() + 1 >= body.getPartsNum())
                            result = false;
                        else
                            result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * check if single text<br>
     * single text means:<br>
     * 1.only one part, or<br>
     * 2.one text item and two parts (one smil and 1 text maybe)
     * 
     * @param dom
     * @return
     */
    private boolean isSinglePageText(PduBody body, Document dom) {
        boolean result = false;
        // A non-null dom implies a non-null body, because getSmilDom returns null for a null body;
        // this is why body is used without a check here and in the other layout tests.
        if (dom != null) {
            NodeList textlist = dom.getElementsByTagName("text");
            if (textlist != null
                    && (body.getPartsNum() == 1 || (textlist.getLength() == 1 && body
                            .getPartsNum() == 2))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * check if single attachment<br>
     * single attachment means:<br>
     * 1.one smil and only one attachment, no text
     * 2.no subject
     * 
     * @param body
     * @param dom
     * @return
     */
    private boolean isSinglePageAttachment(PduBody body, Document dom, GenericPdu pdu) {
        boolean result = false;
        // Counts text elements across the whole layout, not just the first page.
        if (dom != null) {
            boolean has_text = false;
            NodeList textlist = dom.getElementsByTagName("text");
            if (textlist != null && textlist.getLength() > 0)
                has_text = true;
            String sub = null;
            if(pdu!=null&&pdu instanceof MultimediaMessagePdu){
                EncodedStringValue subV = ((MultimediaMessagePdu)pdu).getSubject();
                if(subV!=null)
                    sub = subV.getString();
            }
            // Exactly two parts, which with the SMIL part leaves one other part, no text element
            // and an empty or missing subject.
            if ((body.getPartsNum() == 2) && !has_text && TextUtils.isEmpty(sub))
                result = true;
        }
        return result;
    }

    /**
     * Only a layout with exactly one page can come out false. That happens when the page has no
     * video or audio and hasAttachment finds no parts beyond the layout's elements. No layout or
     * several pages give true.
     */
    private boolean getComplex(PduBody body, Document dom) {
        boolean result = true;
        if (dom != null) {
            NodeList pagelist = dom.getElementsByTagName("par");
            if (pagelist != null && pagelist.getLength() == 1) {
                final Element el = (Element) pagelist.item(0);
                // has video ?
                NodeList vl = el.getElementsByTagName("video");
                if (vl != null && vl.getLength() > 0) {
                    result = true;
                } else {
                    NodeList al = el.getElementsByTagName("audio");
                    if (al != null && al.getLength() > 0)
                        result = true;
                    else {
                        if (hasAttachment(body, dom))
                            result = true;
                        else
                            result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * return first text in first page,null for nonexist of text
     * 
     * @param dom
     * @return
     */
    private String getFirstText(PduBody body, Document dom) {
        String text = null;
        // Only the first page is searched, and only its first text element; null comes back when
        // either is missing.
        final Element el = getFirstPage(dom);
        if (el == null)
            return text;
        NodeList tnl = el.getElementsByTagName("text");
        if (tnl == null || tnl.getLength() == 0)
            return text;
        Element tel = (Element) tnl.item(0);
        String src = tel.getAttribute("src");
        // Angle brackets around the src are stripped so it can be compared with a content location
        // or a bracket-free content id.
        if (src.startsWith("<") && src.endsWith(">")) {
            src = src.substring(1, src.length() - 1);
        }
        // find or src=cid,cl=src can find part
        if (body != null) {
            for (int i = 0; i < body.getPartsNum(); i++) {
                PduPart part = body.getPart(i);
                final byte[] cid_data = part.getContentId();
                final byte[] cl_data = part.getContentLocation();
                final byte[] ct_data = part.getContentType();
                String cid = (cid_data == null ? new String("")
                        : new String(cid_data));
                String cl = (cl_data == null ? new String("") : new String(
                        cl_data));
                String ct = (ct_data == null ? new String("") : new String(
                        ct_data));
                // A content id such as "<abc>" becomes "abc". A src of "cid:abc" then matches
                // through contains, while a src naming a file matches the part's content location
                // exactly.
                if (cid.length() > 1 && cid.startsWith("<") && cid.endsWith(">")) {
                    cid = cid.substring(1, cid.length() - 1);
                }
                // Only text/plain parts can match. The loop stops at the first match even if its
                // data is null, in which case null is returned.
                if (ct.equals("text/plain")
                        && (cl.equals(src) || src.contains(cid))) {
                    final byte[] data = part.getData();
                    if (data != null) {
                        // Decoded through EncodedStringValue, then carriage returns are removed
                        // and surrounding whitespace trimmed, so "Hi\r\n" becomes "Hi".
                        text = (new EncodedStringValue(data)).getString()
                                .replaceAll("\r", "").trim();
                    }
                    break;
                }
            }
        }
        return text;
    }

    /**
     * Resolves the first page's first img element to a part URI of the stored message by querying
     * its parts; null when there is no layout, page, image element or matching part.
     */
    private Uri getFirstImage(Uri uri, Document dom) {
        Uri imageUri = null;
        final Element el = getFirstPage(dom);
        if (el == null)
            return imageUri;
        NodeList tnl = el.getElementsByTagName("img");
        if (tnl == null || tnl.getLength() == 0)
            return imageUri;
        String src = ((Element) tnl.item(0)).getAttribute("src");
        if (src.startsWith("<") && src.endsWith(">")) {
            src = src.substring(1, src.length() - 1);
        }
        // find in uri part
        if (src.startsWith("cid:")) {
            src = src.substring(4, src.length());
        }
        final String[] pro = new String[] { "_id" };
        // The src is converted with PduPersister.toIsoString so it compares in the same form the
        // part columns are matched against.
        final String isoSrc = PduPersister.toIsoString(src.getBytes());
        final String w = "cl = ? OR cid LIKE ?";
        Cursor c = null;      
        try{
            Uri xu = Uri.parse("content://mms/" + uri.getLastPathSegment() + "/part");
            c = SqliteWrapper.query(mContext, mContentResolver,
                xu, pro, w, new String[] { isoSrc, "%" + isoSrc + "%" }, null);
            if (c != null && c.getCount() != 0) {
                c.moveToFirst();
                String partId = c.getString(0);
                // The first matching row wins; the URI names the part directly, not through the
                // message.
                imageUri = Uri.parse("content://mms/part/" + partId);
            }
        }finally{
            if (null != c) c.close();
        }
        
        return imageUri;
    }

    /** return first page element,null for nonexisting of first-page element */
    private Element getFirstPage(Document dom) {
        Element element = null;
        if (dom == null)
            return element;
        // The first par element in document order is taken as the first page.
        NodeList pagelist = dom.getElementsByTagName("par");
        if (pagelist == null || pagelist.getLength() == 0)
            return element;
        element = (Element) pagelist.item(0);
        return element;
    }

    /**
     * Counts text, img, audio and video elements across all pages and adds one for the SMIL part.
     * A count at least the part count means every part is accounted for, so false. For example,
     * SMIL, text and image parts with two elements give 3 >= 3, so false. With no layout the
     * result is true.
     */
    private boolean hasAttachment(PduBody body, Document dom) {
        boolean result = true;
        if (dom != null) {
            NodeList tl = dom.getElementsByTagName("text");
            NodeList il = dom.getElementsByTagName("img");
            NodeList al = dom.getElementsByTagName("audio");
            NodeList vl = dom.getElementsByTagName("video");
            int scnt = tl.getLength() + il.getLength() + al.getLength()
                    + vl.getLength();
            if (scnt + 1 >= body.getPartsNum())
                result = false;
        }
        return result;
    }

    private int b2i(boolean b) {
        return b ? 1 : 0;
    }
    
    /**
     * Returns the first part, in body order, that is neither text/plain nor SMIL, or null when the
     * body is null or has only those types.
     */
    private PduPart getFirstAttachment(PduBody pduBody){
        PduPart resultPduPart = null;
        if(pduBody!=null){
            for(int i = 0;i<pduBody.getPartsNum();i++){
                PduPart pduPart = pduBody.getPart(i);
                String mimeTYpe = new String(pduPart.getContentType());
                // if text/plain or smil, go on to the next part
                // if other attachment,get the attachment and break 
                if("text/plain".equals(mimeTYpe)||"application/smil".equals(mimeTYpe)){
                    continue;
                }else{
                    resultPduPart = pduPart;
                    break;
                }
            }
        }
        return resultPduPart;
    }

    /**
     * Persist a <code>PDU</code> object to specific location in the storage.
     * 
     * @param pdu
     *            The <code>PDU</code> to be stored.
     * @param uri
     *            The <code>Uri</code> of the place to store the PDU.
     * @return A <code>Uri</code> of the stored <code>PDU</code>.
     * @throws MmsException
     *             Bad URI or PDU or failed to store the PDU.
     */
    public Uri insert(Uri uri, GenericPdu pdu) throws MmsException {
        // A null URI from the persister means nothing was stored, so no summary is attempted and
        // null is returned.
        Uri mmsUri = null;
        try {
            PduPersister p = PduPersister.getPduPersister(mContext);
            mmsUri = p.persist(pdu, uri);
        } catch (MmsException e) {
            throw e;
        }

        if (mmsUri == null) {
            return null;
        }

        // The summary is built from the URI of the newly stored row, so insertSummary can read its
        // id, thread, box and flags. The summary URI it returns is not passed on.
        insertSummary(mmsUri, pdu);
        return mmsUri;
    }

    /**
     * Convert MMS status to summary Delivery status
     * 
     * @param st
     * @return
     */
    private int convertStatusToDRStatus(int st) {
        // Maps 0 to 1, STATUS_RETRIEVED and 134 to 2, STATUS_REJECTED to 3, and every other status to 4.
        int drStatus;
        switch (st) {
        // A zero status gives 1, the same value getDRStatus uses when the report-status query
        // returns no cursor.
        case 0:
            drStatus = 1;
            break;
        case PduHeaders.STATUS_RETRIEVED:
        case 134:
            drStatus = 2;
            break;
        case PduHeaders.STATUS_REJECTED:
            drStatus = 3;
            break;
        default:
            drStatus = 4;
            break;
        }
        return drStatus;
    }
}
