/*
 * Asks a remote update server whether a newer build of this app exists, by POSTing an XML
 * description of the device and the installed package and then parsing the XML reply. checkUpdate
 * runs silently on a new thread and only stores an outcome code under "auto_update" in the
 * "im_setting_wizard" preferences. runUpdateDialog can show a progress dialog and then runs
 * pollApps on a new thread; pollApps compares versions and posts every dialog and toast through
 * the Handler. For that reason the Handler given to the constructor must belong to a thread that
 * may touch views.
 */
package com.welrerio.richmessage.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateManager {
    private static final String TAG = "UpdateManager";

    /**
     * Endpoint used when the update.server.url system property is unset.
     */
    private static final String INTERNAL_SERVER = "https://release.updates.example/apk/find.php";

    /** The update server; the setting update.server.url points the check elsewhere. */
    private static String getServerUrl() {
        // The property is read on every request, so setting it at runtime affects the next check
        // without a new UpdateManager.
        return System.getProperty("update.server.url", INTERNAL_SERVER);
    }

    private Context mContext;
    /**
     * Stays null unless runUpdateDialog(true) ran; pollApps null-checks it before each dismissal.
     */
    private ProgressDialog mDialog;
    private Handler mHandler;

    public UpdateManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Creates and shows the progress dialog on the calling thread, so call it from the UI thread;
     * it returns at once and the network work happens on a new thread.
     */
    public void runUpdateDialog(boolean showProgressDialog) {
        if (showProgressDialog) {
            mDialog =
                    new ProgressDialog(mContext);
            mDialog.setTitle(R.string.pref_title_check_update);
            mDialog.setMessage(mContext.getString(R.string.checking_version));
            mDialog.show();
        }
        new Thread(new Runnable() {
            public void run() {
                pollApps(mContext);
            }
        }).start();
    }

    /**
     * call polling thread
     */
    public void checkUpdate() {
        new Thread(new Runnable() {
            public void run() {

                // The editor is created before the try block so the catch block can still record
                // the failure code.
                SharedPreferences.Editor edit =
                        mContext.getSharedPreferences("im_setting_wizard", 0).edit();
                HttpURLConnection con = null;
                try {
                    URL netUrl = new URL(getServerUrl());
                    con = (HttpURLConnection) netUrl.openConnection();
                    con.setRequestMethod("POST");
                    // Both the connect and read waits are capped at 30 seconds.
                    con.setConnectTimeout(30 * 1000);
                    con.setReadTimeout(30 * 1000);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.connect();
                    String appsInfo = getAppInfo(mContext);
                    OutputStream out = con.getOutputStream();
                    // The request body is encoded with the platform default charset.
                    out.write(appsInfo.getBytes());
                    out.flush();
                    out.close();
                    // Blocks until the server replies; this is where a read timeout surfaces.
                    int code = con.getResponseCode();
                    if (code == 200) {
                        InputStream in = con.getInputStream();
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        // Refuse DTDs where the parser supports it
                        try {
                            // This feature name is specific to some parsers; a parser without it
                            // throws ParserConfigurationException, which is ignored so parsing
                            // continues with default settings.
                            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                        }
                        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                        Document doc;
                        try {
                            doc = docBuilder.parse(in);
                        } finally {
                            // Closes the stream even if parsing throws.
                            in.close();
                        }
                        Element root = doc.getDocumentElement();
                        // getElementsByTagName searches all descendants, not only direct children
                        // of the root.
                        NodeList nodes = root.getElementsByTagName("item");
                        int len = nodes.getLength();
                        // Any item at all stores 2; unlike pollApps, no package or version
                        // comparison is done here. An empty list stores 0.
                        if (len != 0) {
                            // Found new package
                            edit.putInt("auto_update", 2);
                        } else {
                            edit.putInt("auto_update", 0);
                        }
                    } else {
                        // A non-200 status stores 1, the same code the catch block writes for any
                        // exception.
                        edit.putInt("auto_update", 1);
                    }
                    edit.commit();
                } catch (Exception e) {
                    Log.e(TAG, "Check update failed.");
                    edit.putInt("auto_update", 1);
                    edit.commit();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the request body by string concatenation. It holds manufacturer, model, the device
     * and subscriber ids from TelephonyManager, SDK level, release string and env, plus one item
     * with the package name and versionCode. The version falls back to 0 if the package lookup
     * fails.
     */
    private String getAppInfo(Context context) {
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String imsi = tm.getSubscriberId();
        String packageName = context.getPackageName();
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appInfo =
                "<update>\r\n" + "<manufacture>" + Build.MANUFACTURER + "</manufacture>\r\n"
                        + "<model>" + Build.MODEL + "</model>\r\n" + "<imei>" + imei + "</imei>\r\n"
                        + "<imsi>" + imsi + "</imsi>\r\n" + "<sdk>" + android.os.Build.VERSION.SDK_INT
                        + "</sdk>\r\n" + "<android>" + android.os.Build.VERSION.RELEASE
                        + "</android>\r\n" + "<env>" + getServerType(mContext) + "</env>\r\n"
                        + "<item>\r\n" + "<package>" + context.getPackageName() + "</package>\r\n"
                        + "<version>" + version + "</version>\r\n" + "</item>\r\n" + "</update>";
        return appInfo;
    }

    private String getServerType(Context context) {
        // Sends "test" after UpdateServerChangedReceiver last received is_test_server true;
        // otherwise it sends "release".
        return UpdateServerChangedReceiver.isTestVersion ? "test" : "release";
    }

    /**
     * Runs on the worker thread started by runUpdateDialog. Each UI effect is posted to mHandler,
     * and the connection is released in the finally block on every path.
     */
    private void pollApps(Context context) {
        HttpURLConnection con = null;
        try {
            URL netUrl = new URL(getServerUrl());
            Log.i(TAG, "netUrl " + netUrl);
            con = (HttpURLConnection) netUrl.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(30 * 1000);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.connect();
            String appsInfo = getAppInfo(context);
            Log.i(TAG, "appsInfo " + appsInfo);
            OutputStream out = con.getOutputStream();
            out.write(appsInfo.getBytes());
            out.flush();
            out.close();
            final int responseCode = con.getResponseCode();
            // The progress dialog is dismissed as soon as the status code arrives, before the body
            // is parsed, whatever the status.
            mHandler.post(new Runnable() {
                public void run() {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            });
            Log.i(TAG, "responseCode " + responseCode);
            if (responseCode == 200) {
                InputStream in = con.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Refuse DTDs where the parser supports it
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                Document doc;
                try {
                    doc = docBuilder.parse(in);
                } finally {
                    in.close();
                }
                Element root = doc.getDocumentElement();
                NodeList nodes = root.getElementsByTagName("item");
                int len = nodes.getLength();
                if (len != 0) {
                    // Found new package
                    for (int i = 0; i < len; i++) {
                        Element node = (Element) nodes.item(i);
                        String packageName = getNodeValue(node, "package");
                        // A missing size or version tag makes getNodeValue return "", so parsing
                        // throws NumberFormatException; the generic catch below then shows
                        // server_error with that class name.
                        long size = Long.parseLong(getNodeValue(node, "size"));
                        String url = getNodeValue(node, "url");
                        int version = Integer.parseInt(getNodeValue(node, "version"));
                        String releasenotes = "";
                        // A locale country of "CN" picks the releasenotes_cn text; every other
                        // country, including an empty one, picks releasenotes_en.
                        String able =
                                context.getResources().getConfiguration().locale.getCountry();
                        if (able.equals("CN")) {
                            releasenotes = getNodeValue(node, "releasenotes_cn");
                        } else {
                            releasenotes = getNodeValue(node, "releasenotes_en");
                        }
                        String curPackageName = context.getPackageName();
                        int curVersion = 0;
                        try {
                            // Looks up the item's package on this device; if it is not installed,
                            // curVersion stays 0.
                            PackageInfo pkg =
                                    context.getPackageManager().getPackageInfo(packageName, 0);
                            curVersion = pkg.versionCode;
                        } catch (PackageManager.NameNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        // Only an item naming this app's own package with a strictly higher
                        // versionCode is offered, and the first match ends the loop. If items
                        // exist but none match, nothing is posted at all, neither a dialog nor a
                        // toast.
                        if (curPackageName.equals(packageName) && version > curVersion) {

                            //MB.
                            DecimalFormat formater = new DecimalFormat();
                            formater.setMaximumFractionDigits(2);
                            formater.setGroupingSize(0);
                            formater.setRoundingMode(RoundingMode.FLOOR);
                            String fileSize =
                                    formater.format(size / (float) (1024 * 1024))
                                            + "MB";

                            //Version info
                            final String message =
                                    mContext.getString(R.string.upgrade_dialog_msg) + "\r\n\r\n"
                                            + mContext
                                                    .getString(R.string.upgrade_dialog_current_version)
                                            + curVersion + "\r\n"
                                            + mContext.getString(R.string.upgrade_dialog_latest_version)
                                            + version + "\r\n"
                                            + mContext.getString(R.string.upgrade_dialog_file_size)
                                            + fileSize + "\r\n"
                                            + mContext.getString(R.string.upgrade_dialog_update_changes)
                                            + "\r\n" + releasenotes;
                            // The url tag becomes the download link that the dialog's positive
                            // button opens.
                            final Uri uri = Uri.parse(url);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    showUpgradeDialog(message, uri);
                                }
                            });
                            break;
                        }
                    }
                } else {
                    // No update
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext,
                                    mContext.getString(R.string.update_to_date),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                // The status code replaces %s in the server_error text; for example, a 503 reply
                // shows the text with "503" in its place.
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(
                                mContext,
                                mContext.getString(R.string.server_error).replace("%s",
                                        responseCode + ""), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            // A timeout can happen before the earlier dismissal was posted, so the dialog is
            // dismissed here as well.
            mHandler.post(new Runnable() {
                public void run() {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(mContext, mContext.getString(R.string.update_time_out),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e2) {
            e2.printStackTrace();
            // Only the exception's simple class name, such as UnknownHostException, is shown to
            // the user.
            final String error = e2.getClass().getSimpleName();
            mHandler.post(new Runnable() {
                public void run() {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(mContext,
                            mContext.getString(R.string.server_error).replace("%s", error),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Runs on the handler's thread. It records the current time and stores 1 under "auto_update"
     * before the dialog is built, so the preferences change even when the dialog is never shown.
     */
    private void showUpgradeDialog(String message, final Uri uri) {
        SharedPreferences.Editor edit =
                mContext.getSharedPreferences("im_setting_wizard", 0).edit();
        edit.putLong("auto_update_time", System.currentTimeMillis());
        edit.putInt("auto_update", 1).commit();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(mContext)
                        .setCancelable(false)
                        .setTitle(R.string.upgrade_dialog_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // ACTION_VIEW hands the download link to whatever activity handles
                                // that Uri.
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    mContext.startActivity(it);
                                } catch (ActivityNotFoundException e3) {
                                    Log.e(TAG,
                                            "No activity found to response this intent  " + it);
                                    // Returning here skips the upgrade analytics event when no
                                    // activity can open the link.
                                    return;
                                }

                                // Track the user choose upgrade
                                MobclickAgent.onEvent(mContext, UmengEvent.USER_CHOOSE_UPGRADE_COUNT);
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                // Track the user choose not upgrade
                                MobclickAgent.onEvent(mContext,
                                        UmengEvent.USER_CHOOSE_NOT_UPGRADE_COUNT);
                            }
                        });
        // Prevent dialog show after activity was destroyed!
        if (mContext instanceof Activity) {
            if (!((Activity) mContext).isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Returns the text content of the first descendant element with the given name, or "" when the
     * parent is null or has no such element.
     */
    private String getNodeValue(Element parent, String nodeName) {
        String value = "";
        if (parent != null) {
            NodeList nodes = parent.getElementsByTagName(nodeName);
            if (nodes.getLength() > 0) {
                value = nodes.item(0).getTextContent();
            }
        }
        return value;
    }

}
