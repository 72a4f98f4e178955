/*
 * Loads the bundled service_number_list XML into the service-number provider in the background.
 * onCreate starts a worker thread that parses each dailynumber element into a ServiceNumber,
 * inserts the results through batched ContentProviderOperations and then stops the service. If a
 * batch fails, every row is deleted, so BootHandler, which starts this service only on an empty
 * table, starts it again on a later START_UP.
 */
package com.welrerio.richmessage.sn;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import com.welrerio.richmessage.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceNumberServer extends Service {

    private static final int KILL_SERVICE = 1;
    private static boolean DEBUG = LogConfig.DEBUG;
    private static String TAG = "ServiceNumberServer";
    private Uri mUri = Uri.parse("content://com.welrerio.richmessage.sn/sn");

    private Context mContext = null;
    private static final String DAILY_NUMBER = "dailynumber";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        log("[onCreate]");
        super.onCreate();
        // The worker thread makes every provider call through this application context.
        mContext = getApplication();
        new Thread(new insertTheDataThread()).start();
    }

    /**
     * Walks the parser's events until END_DOCUMENT and adds one entry per closed dailynumber
     * element. It returns null when no parser is obtained. After an XmlPullParserException it
     * returns the entries collected up to that point.
     */
    public List<ServiceNumber> parseXml() throws IOException {
        List<ServiceNumber> dialyNumbers = new ArrayList<ServiceNumber>();
        ServiceNumber currentDailyNumber = null;
        Xml.newPullParser();
        try {
            XmlPullParser parser = getResources().getXml(R.xml.service_number_list);
            if (parser != null) {
                int evtType = parser.getEventType();
                while (evtType != XmlPullParser.END_DOCUMENT) {
                    switch (evtType) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if (DAILY_NUMBER.equals(tag)) {
                                currentDailyNumber = new ServiceNumber();
                                currentDailyNumber.setName(parser.getAttributeValue(null, "name"));
                                currentDailyNumber.setNumber(parser.getAttributeValue(null, "number"));
                                // The type attribute must be a decimal integer; a
                                // NumberFormatException from parseInt is not caught here.
                                currentDailyNumber.setType(Integer.parseInt(parser.getAttributeValue(null, "type")));
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // The null check means an end tag without a matching start adds
                            // nothing, and resetting to null stops the same entry from being added
                            // twice.
                            if (DAILY_NUMBER.equals(parser.getName()) && null != currentDailyNumber) {
                                dialyNumbers.add(currentDailyNumber);
                                currentDailyNumber = null;
                            }
                            break;
                    }
                    evtType = parser.next();
                }
            } else {
                dialyNumbers = null;
            }

        } catch (XmlPullParserException e) {
            log("XmlPullParserException e: " + e);
            e.printStackTrace();
        }
        return dialyNumbers;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * An IOException from parseXml skips both the inserts and stopSelf.
     */
    class insertTheDataThread implements Runnable {
        public void run() {
            try {
                List<ServiceNumber> list = parseXml();
                // batch size for applyBatch
                int dataOperation = 100;
                log("list.size()" + list.size());
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                if (null != list) {
                    try {
                        for (int i = 0; i < list.size(); i++) {
                            operations.add(ContentProviderOperation
                                    .newInsert(mUri)
                                    .withValue("name", list.get(i).getName())
                                    .withValue("number", list.get(i).getNumber())
                                    .withValue("type", list.get(i).getType())
                                    .build());
                            // Because i starts at 0, the first batch holds one operation and later
                            // ones hold 100. For 250 entries, batches of 1, 100 and 100 are
                            // applied here and the last 49 are flushed below.
                            if (i % dataOperation == 0) {
                                mContext.getContentResolver().applyBatch("com.welrerio.richmessage.sn", operations);
                                operations.clear();
                            }
                        }
                        if (!operations.isEmpty()) { // insert the remaining data to db
                            mContext.getContentResolver().applyBatch("com.welrerio.richmessage.sn", operations);
                            operations.clear();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // remove the partly inserted rows so the table is filled again next time
                        mContext.getContentResolver().delete(mUri, null, null);
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                        mContext.getContentResolver().delete(mUri, null, null);
                    }
                }
                //finish insert the data and stop the service
                stopSelf();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
