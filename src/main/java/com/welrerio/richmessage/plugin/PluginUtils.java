/*
 * Keeps the app's catalogue of downloadable plugins, themes and wallpapers in step with a remote
 * server and with the device. The update methods fetch an XML list from the server and compare its
 * version attribute with a number stored in the "plugin" shared preferences. When the server's
 * list is newer, they write each entry into the local content provider and replace an in-memory
 * list, then fetch any icon or thumbnail whose file on disk is missing or has the wrong size.
 * Readers use getServerPluginInfos or getServerWallpaperInfos, which fill that cached list from
 * the provider whenever it is empty. Other helpers show download prompts, start the package
 * installer or uninstaller, and read or write typed preference values.
 */
package com.welrerio.richmessage.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.android.internal.util.XmlUtils;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.plugin.PluginsDatabaseHelper.PluginsSettings;
import com.welrerio.richmessage.plugin.PluginsDatabaseHelper.WallpapersSettings;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.xmessage.ImTransportUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class PluginUtils {
    private static final String TAG = "PluginUtils";

    /* Preferences */
    public static final String PLUGIN_PREFERENCES_NAME = "plugin";
    /**
     * Integer version of the last plugins.xml list imported; compared with the server's version
     * attribute and raised only after a non-empty list was read.
     */
    public static final String KEY_LOCAL_PLUGINS_VERSION = "local_plugins_version";
    /**
     * Boolean written by DownloadPluginIcons: true only when every cached plugin's icon was
     * already on disk at the expected size or was fetched successfully.
     */
    public static final String KEY_DOWNLOAD_PLUGINS_ICONS_COMPLETED = "download_plugins_icons_completed";
    /**
     * Integer version of the last wallpapers.xml list imported; it follows the same rule as the
     * plugins version.
     */
    public static final String KEY_LOCAL_WALLPAPERS_VERSION = "local_wallpapers_version";
    /**
     * Boolean written by DownloadWallpaperThumbnails, with the same meaning as the icon flag.
     */
    public static final String KEY_DOWNLOAD_WALLPAPERS_THUMBNAIL_COMPLETED = "download_wallpapers_thumbnail_completed";

    public static final String PKG_THEME_PREFIX = "com.welrerio.richmessage.skin";
    public static final String PKG_PLUGIN_PREFIX = "com.welrerio.richmessage.plugin";

    public static final int MSG_DOWNLOADER_COMPLETE = 0x1110;
    public static final int MSG_DOWNLOADER_UPDATE_SCHEDULE = 0x1111;
    public static final int MSG_DOWNLOADER_FAIL = 0x10000;

    public static final String INTENT_ACTION_PLUGIN_PACKAGE_CHANGE = "com.welrerio.richmessage.plugin.intent.action.package.change";

    /** put the plugins download info; a new list is built aside and published under the short lock */
    private static volatile List<PluginInfo> sServerPluginInfos = new ArrayList<PluginInfo>();
    /**
     * Guards only the swap of sServerPluginInfos. Readers don't take it, and through the volatile
     * reference they see either the whole old list or the whole new one.
     */
    private static final Object sServerPluginInfosLock = new Object();
    /** put the wallpapers download info */
    private static volatile List<WallpaperInfo> sServerWallpaperInfos = new ArrayList<WallpaperInfo>();
    /**
     * Guards the swap of sServerWallpaperInfos in the same way.
     */
    private static final Object sServerWallpaperInfosLock = new Object();

    /**
     * One toast is reused for the "downloading" notice, so repeated taps re-show it instead of
     * creating a new toast each time.
     */
    private static Toast mToast;

    /**
     * Returns progress as a fraction from 0 to 1, with the current value capped at the maximum. If
     * either value is not positive it returns 0. For example, max 200 and cur 50 give 0.25, and
     * cur 300 gives 1.0.
     */
    public static float percentage(long maxProgress, long curProgress) {
        float proPercentage = 0;
        if (maxProgress > 0 && curProgress > 0) {
            proPercentage = (float) ((curProgress > maxProgress) ? maxProgress
                    : curProgress)
                    / maxProgress;
        }
        return proPercentage;
    }

    /** The plug-in and wallpaper server; the setting plugin.server.url points it elsewhere. */
    public static String getServerUrl() {
        // Callers append names such as "plugins.xml" directly, so any base URL set through the
        // property must end with a slash.
        return System.getProperty("plugin.server.url", "https://203.0.113.15/appdata/RichMessage/");
    }

    /**
     * Sets the file's mode by running chmod through MessageUtils.exec, then passes the file to the
     * package installer with an ACTION_VIEW intent and the APK MIME type. FLAG_ACTIVITY_NEW_TASK
     * is needed because the context may not be an Activity.
     */
    public static void installdownloadPlugin(Context context, String filepath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filepath);
        MessageUtils.exec(new String[] {"chmod", "705", filepath});
        MessageUtils.exec(new String[] {"chmod", "604", filepath});
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A file counts as downloaded only if it exists and its length equals size exactly. A file of
     * another length, such as a partial download, gives false, and so does an empty or null path.
     */
    public static boolean isPluginDownloaded(Context context, String path, long size) {
        boolean isExists = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.length() == size) {
                isExists = true;
            }
        }
        return isExists;
    }

    /**
     * Starts two independent threads and waits for neither, so callers return before either list
     * has been fetched.
     */
    public static void updateServerInfos(Context context) {
        updateServerPluginInfosInBackground(context);
        updateServerWallpaperInfosInBackground(context);
    }

    /**
     * A package that isn't installed makes getPackageInfo throw NameNotFoundException, which
     * leaves the result false.
     */
    public static boolean appIsInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            installed = pInfo.packageName.equals(packageName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    static List<PluginInfo> getServerPlugins(Context context, Comparator<PluginInfo> comparator) {
        return getServerThemesOrPlugins(context, comparator, true);
    }

    static List<PluginInfo> getServerThemes(Context context, Comparator<PluginInfo> comparator) {
        return getServerThemesOrPlugins(context, comparator, false);
    }

    /**
     * Copies the matching type into a new list, so sorting never reorders the shared cached list.
     * A null comparator keeps the order of the cache.
     */
    private static List<PluginInfo> getServerThemesOrPlugins(Context context, Comparator<PluginInfo> comparator, boolean isPlugins) {
        int type = (isPlugins ? PluginsSettings.TYPE_PLUGIN : PluginsSettings.TYPE_THEME);
        List<PluginInfo> pluginInfos = new ArrayList<PluginInfo>();
        for (PluginInfo pluginInfo : getServerPluginInfos(context)) {
            if (pluginInfo.getType() == type) {
                pluginInfos.add(pluginInfo);
            }
        }
        if (comparator != null) {
            Collections.sort(pluginInfos, comparator);
        }
        return pluginInfos;
    }

    /**
     * Keeps every cached entry whose status is anything other than STATUS_UNERECTED.
     */
    static List<PluginInfo> getInstalledAllPluginsAndThemes(Context context) {
        List<PluginInfo> pluginInfos = new ArrayList<PluginInfo>();
        for (PluginInfo pluginInfo : getServerPluginInfos(context)) {
            if (pluginInfo.getStatus() != PluginsSettings.STATUS_UNERECTED) {
                pluginInfos.add(pluginInfo);
            }
        }
        return pluginInfos;
    }

    /**
     * Returns the cached list itself, not a copy, whenever it is non-empty. Otherwise it rebuilds
     * the list from every row of the plugins provider through PluginInfo.exportDB.
     */
    static List<PluginInfo> getServerPluginInfos(Context context) {
        if (sServerPluginInfos.size() > 0) {
            return sServerPluginInfos;
        }
        List<PluginInfo> infos = new ArrayList<PluginInfo>();
        Cursor cursor = context.getContentResolver().query(PluginsSettings.CONTENT_URI, null, null, null, null);
        try {
            // A null cursor just produces an empty list.
            while (cursor != null && cursor.moveToNext()) {
                PluginInfo pluginInfo = PluginInfo.exportDB(context, cursor);
                infos.add(pluginInfo);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Another thread may have published a list while the provider was being read. Re-checking
        // under the lock keeps that list instead of overwriting it. If the provider is empty, the
        // cache stays empty and the next call queries again.
        synchronized (sServerPluginInfosLock) {
            if (sServerPluginInfos.size() == 0) {
                sServerPluginInfos = infos;
            }
        }
        return sServerPluginInfos;
    }

    /**
     * Works like getServerPluginInfos but for wallpapers: it returns the cache if it is non-empty,
     * and otherwise reads the wallpapers provider and publishes the result only if the cache is
     * still empty.
     */
    public static List<WallpaperInfo> getServerWallpaperInfos(Context context) {
        if (sServerWallpaperInfos.size() > 0) {
            return sServerWallpaperInfos;
        }
        List<WallpaperInfo> infos = new ArrayList<WallpaperInfo>();
        Cursor cursor = context.getContentResolver().query(WallpapersSettings.CONTENT_URI, null, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                WallpaperInfo wallpaperInfo = WallpaperInfo.exportDB(context, cursor);
                infos.add(wallpaperInfo);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        synchronized (sServerWallpaperInfosLock) {
            if (sServerWallpaperInfos.size() == 0) {
                sServerWallpaperInfos = infos;
            }
        }
        return sServerWallpaperInfos;
    }

    /**
     * The lock covers only creating the thread. The fetch itself runs later, under the class lock
     * taken by updateServerWallpaperInfos.
     */
    public static synchronized void updateServerWallpaperInfosInBackground(final Context context) {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                updateServerWallpaperInfos(context);
            }
        });
        thread.start();
    }

    /**
     * Expects a root <models version="N"> element followed by <model> elements. Entries are parsed
     * and stored only when N is larger than the stored version: stored 3 and server 4 means
     * import, stored 4 and server 4 means skip. Thumbnails are fetched on every path. False is
     * returned only when the list was already current or an exception was thrown. Because the
     * method is static synchronized, it holds the PluginUtils class lock for the whole network
     * fetch, so the other synchronized helpers wait.
     */
    public static synchronized boolean updateServerWallpaperInfos(Context context) {
        HttpURLConnection urlConnection = null;
        try {
            URL netUrl = new URL(getServerUrl() + "wallpapers.xml");
            urlConnection = (HttpURLConnection)netUrl.openConnection();
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = urlConnection.getInputStream();
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(inputStream, "UTF-8");
                XmlUtils.beginDocument(xmlPullParser, "models");
                String remoteVersion = xmlPullParser.getAttributeValue(null, "version");
                // getPluginValue returns an Integer when the default is an Integer, so this cast
                // holds. The result is 0 if no version was ever stored.
                int localVersion = (Integer)getPluginValue(context, KEY_LOCAL_WALLPAPERS_VERSION, 0);
                // A missing or non-numeric version attribute makes Integer.valueOf throw
                // NumberFormatException, which lands in the catch below.
                if (localVersion < Integer.valueOf(remoteVersion)) {
                    List<WallpaperInfo> infos = new ArrayList<WallpaperInfo>();
                    // Reads consecutive <model> elements. The first element with another name, or
                    // the end of the document, where getName gives null, ends the loop.
                    while(true) {
                        XmlUtils.nextElement(xmlPullParser);
                        String name = xmlPullParser.getName();
                        if("model".equals(name)){
                            WallpaperInfo wallpaperInfo = WallpaperInfo.CreateFromXml(xmlPullParser);
                            // Each entry is written to the provider as soon as it is parsed. An
                            // exception partway through leaves the earlier rows stored while the
                            // cache and the stored version stay unchanged.
                            wallpaperInfo.importDB(context);
                            infos.add(wallpaperInfo);
                        }else {
                            break;
                        }
                    }
                    synchronized (sServerWallpaperInfosLock) {
                        sServerWallpaperInfos = infos;
                    }
                    // An empty list leaves the stored version where it was, so the next update
                    // tries the import again.
                    if (sServerWallpaperInfos.size() > 0) {
                        setPluginValue(context, KEY_LOCAL_WALLPAPERS_VERSION, Integer.valueOf(remoteVersion));
                    }
                } else {
                    // Local list is already up to date, only fetch missing thumbnails
                    DownloadWallpaperThumbnails(context);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure, thumbnails are still fetched for whatever list the cache or the
            // provider already holds.
            DownloadWallpaperThumbnails(context);
            return false;
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        DownloadWallpaperThumbnails(context);
        return true;
    }

    public static synchronized void updateServerPluginInfosInBackground(final Context context) {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                updateServerPluginInfos(context);
            }
        });
        thread.start();
    }

    /**
     * Check the plugins.xml file in server. In order to compare versions of plugins between the server and the machine.
     * Update local database if there are new plugins and download the plugin icons not yet downloaded.
     *
     * @return false if the local plugin list was already up to date or could not be fetched
     */
    public static synchronized boolean updateServerPluginInfos(Context context) {
        HttpURLConnection urlConnection = null;
        try {
            URL netUrl = new URL(getServerUrl() + "plugins.xml");
            urlConnection = (HttpURLConnection)netUrl.openConnection();
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // Used to compare each server entry with the package installed on the device, so
                // the stored row carries a current status.
                PackageManager pm = context.getPackageManager();
                InputStream inputStream = urlConnection.getInputStream();
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(inputStream, "UTF-8");
                XmlUtils.beginDocument(xmlPullParser, "models");
                String remoteVersion = xmlPullParser.getAttributeValue(null, "version");
                int localVersion = (Integer)getPluginValue(context, KEY_LOCAL_PLUGINS_VERSION, 0);
                if (localVersion < Integer.valueOf(remoteVersion)) {
                    List<PluginInfo> infos = new ArrayList<PluginInfo>();
                    while(true) {
                        XmlUtils.nextElement(xmlPullParser);
                        String name = xmlPullParser.getName();
                        if("model".equals(name)){
                            PluginInfo pluginInfo = PluginInfo.CreateFromXml(xmlPullParser);
                            // The status starts as not installed. If the package lookup throws
                            // NameNotFoundException, it stays that way.
                            int state = PluginsSettings.STATUS_UNERECTED;
                            try {
                                PackageInfo pInfo = pm.getPackageInfo(pluginInfo.getPackageName(), 0);
                                // A server version above the installed versionCode means
                                // updatable, and an equal or lower one means installed. For
                                // example, server 5 against device 4 gives STATUS_UPDATABLE.
                                if (pluginInfo.getVersion() > pInfo.versionCode) {
                                    state = PluginsSettings.STATUS_UPDATABLE;
                                } else {
                                    state = PluginsSettings.STATUS_INSTALLED;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                            pluginInfo.setStatus(state);
                            // The status is set before importDB so the stored row includes it.
                            pluginInfo.importDB(context);
                            infos.add(pluginInfo);
                        }else {
                            break;
                        }
                    }
                    synchronized (sServerPluginInfosLock) {
                        sServerPluginInfos = infos;
                    }
                    // As with wallpapers, the version is recorded only when at least one model was
                    // read.
                    if (sServerPluginInfos.size() > 0) {
                        setPluginValue(context, KEY_LOCAL_PLUGINS_VERSION, Integer.valueOf(remoteVersion));
                    }
                } else {
                    // Local list is already up to date, only fetch missing icons
                    DownloadPluginIcons(context);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure, icons are still fetched for whatever list the cache or the provider
            // already holds.
            DownloadPluginIcons(context);
            return false;
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        DownloadPluginIcons(context);
        return true;
    }

    /**
     * Recomputes each cached entry's status against the installed packages using the same version
     * rule as the import. Only entries whose status changed are written, through
     * updatePluginStatus. The first matching package ends the inner scan.
     */
    public static synchronized void updateAllPluginInfoStatus(Context context){
        List<PackageInfo> pakinfo = context.getPackageManager().getInstalledPackages(0);
        for (PluginInfo pluginInfo : getServerPluginInfos(context)) {
            int status = PluginsSettings.STATUS_UNERECTED;
            for (PackageInfo info : pakinfo) {
                if (pluginInfo.getPackageName().equals(info.packageName)) {
                    if (pluginInfo.getVersion() > info.versionCode){
                        status = PluginsSettings.STATUS_UPDATABLE;
                    }else {
                        status = PluginsSettings.STATUS_INSTALLED;
                    }
                    break;
                }
            }
            if (pluginInfo.getStatus() != status) {
                pluginInfo.updatePluginStatus(context, status);
            }
        }
    }

    /**
     * Chooses the typed getter from the default's runtime type; for example, a default of 0 reads
     * with getInt and returns an Integer. A null default, or one of an unsupported type, returns
     * null without reading anything.
     */
    public static Object getPluginValue(Context context, String name, Object defaultValue) {
        Object value = null;
        if (defaultValue != null) {
            SharedPreferences sp = context.getSharedPreferences(PLUGIN_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (defaultValue instanceof Integer) {
                value = sp.getInt(name, (Integer) defaultValue);
            } else if (defaultValue instanceof Long) {
                value = sp.getLong(name, (Long) defaultValue);
            } else if (defaultValue instanceof Float) {
                value = sp.getFloat(name, (Float) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                value = sp.getBoolean(name, (Boolean) defaultValue);
            } else if (defaultValue instanceof String) {
                value = sp.getString(name, (String) defaultValue);
            } else if (defaultValue instanceof Set) {
                value = sp.getStringSet(name, (Set<String>) defaultValue);
            }
        }
        return value;
    }

    /**
     * Chooses the typed putter from the value's runtime type and commits synchronously. A null
     * value writes nothing. An unsupported type commits an empty edit.
     */
    public static void setPluginValue(Context context, String name, Object value) {
        if (value != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PLUGIN_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            if (value instanceof Integer) {
                editor.putInt(name, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(name, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(name, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(name, (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(name, (String) value);
            } else if (value instanceof Set) {
                editor.putStringSet(name, (Set<String>) value);
            }
            editor.commit();
        }
    }

    public static void notifyUserToDownload(Context context, PluginInfo pluginInfo, String targetPath) {
        notifyUserToDownloadOrUpdate(context, targetPath, pluginInfo, true);
    }

    public static void notifyUserToUpdate(Context context, PluginInfo pluginInfo, String targetPath) {
        notifyUserToDownloadOrUpdate(context, targetPath, pluginInfo, false);
    }
    /**
     * If the entry is already downloading, only a short toast is shown. Otherwise a non-cancelable
     * dialog, worded for either download or update, asks the user. Yes starts downloadPlugin and
     * logs an analytics event with the entry's server id, and No just dismisses the dialog.
     */
    private static void notifyUserToDownloadOrUpdate(final Context context, final String targetPath, final PluginInfo pluginInfo, boolean isDownload) {
        if (pluginInfo.getDownloadStatus() == PluginsSettings.DOWNLOADING) {
            if (mToast == null) {
                mToast = Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT);
            } else {
                // The existing toast is updated in place rather than replaced.
                mToast.setText(R.string.downloading);
                mToast.setDuration(Toast.LENGTH_SHORT);
            }
            mToast.show();
        } else {
            final String message;
            final String title;
            if (isDownload) {
                message = context.getString(R.string.download_plugin, pluginInfo.getName());
                title = context.getString(R.string.download);
            } else {
                message = context.getString(R.string.update_new_plugin, pluginInfo.getName());
                title = context.getString(R.string.update);
            }
            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.art_dialog_notice)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadPlugin(context, pluginInfo, targetPath);
                            MobclickAgent.onEvent(context, "download_plugin_count", pluginInfo.getServerId());
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Checks connectivity first. The entry is marked DOWNLOADING before the download starts, so a
     * second prompt shows the toast instead of another dialog. The listener receives targetPath
     * joined directly to the file name, so targetPath must end with a separator.
     */
    private static void downloadPlugin(Context context, PluginInfo pluginInfo, String targetPath) {
        if (!hasNetWork(context)) {
            Toast.makeText(context, R.string.network_is_unavailable, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.downloading_plugin, pluginInfo.getName()), Toast.LENGTH_SHORT).show();
            pluginInfo.setDownloadStatus(PluginsSettings.DOWNLOADING);
            Downloader downLoader = new Downloader(getServerUrl(), pluginInfo, targetPath);
            downLoader.addDownLoaderListener(new UpdateNotification(context, targetPath + pluginInfo.getFileName(), pluginInfo, true));
            downLoader.startDownload();

        }
    }

    /**
     * True only when there is an active network that reports itself available.
     * getActiveNetworkInfo gives null when there is no connection.
     */
    public static boolean hasNetWork(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * Looks for an exact package-name match among the installed packages and, if one is found,
     * opens the system uninstall screen with a package: URI. If the package isn't installed,
     * nothing happens.
     */
    static void uninstallApp(Context context, String pakageName){
        List<PackageInfo> pakinfo ;
        PackageManager pm=context.getPackageManager();
        pakinfo = pm.getInstalledPackages(0);
        for(PackageInfo info : pakinfo ){
            if(info.packageName.equals(pakageName)){
                Uri packageUri = Uri.fromParts("package", info.packageName, null);
                Intent intentdel=new Intent(Intent.ACTION_DELETE, packageUri);
                context.startActivity(intentdel);
                break;
            }
        }

    }

    /**
     * decodeFile returns null when the file is missing or can't be decoded, and this method passes
     * that null on.
     */
    public static Bitmap getWallpaper(String name) {
        return BitmapFactory.decodeFile(Constant.WALLPAPER_PATH + name);
    }

    /**
     * Fetches a thumbnail for every cached wallpaper whose file is missing or not exactly
     * getSize() bytes long. The stored completion flag is false when the list is empty or any
     * fetch fails. Each fetch is a blocking HTTP call made while the class lock is held.
     */
    public static synchronized boolean DownloadWallpaperThumbnails(Context context) {
        boolean isComplete = true;
        List<WallpaperInfo> wallpaperInfos = getServerWallpaperInfos(context);
        if(wallpaperInfos.size() > 0) {
            for (WallpaperInfo wallpaperInfo : wallpaperInfos) {
                String fileName = wallpaperInfo.getThumbnailFileName();
                File file = new File(Constant.WALLPAPER_PATH + fileName);
                // A file is fetched again unless it exists with exactly the expected length.
                if (!(file.exists() && file.length() == wallpaperInfo.getSize())) {
                    String url = getServerUrl() + wallpaperInfo.getThumbnailPath();
                    boolean isDownload = ImTransportUtils.HttpGetFile(url, Constant.WALLPAPER_PATH + fileName);
                    if (!isDownload) {
                        isComplete = false;
                    }
                }
            }
        } else {
            isComplete = false;
        }
        setPluginValue(context, KEY_DOWNLOAD_WALLPAPERS_THUMBNAIL_COMPLETED, isComplete);
        return isComplete;
    }

    /**
     * Falls back to the bundled default icon when the downloaded one can't be decoded.
     */
    static Bitmap getPluginIcon(Context context, String fileName) {
        Bitmap bitmap = BitmapFactory.decodeFile(Constant.PLUGIN_ICONS_PATH + fileName);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_plugin_icon);
        }
        return bitmap;
    }

    /**
     * Works like DownloadWallpaperThumbnails but for plugin icons: an icon is fetched again unless
     * its file exists at getSize() bytes, and the result is stored under
     * KEY_DOWNLOAD_PLUGINS_ICONS_COMPLETED.
     */
    static synchronized boolean DownloadPluginIcons(Context context) {
        boolean isComplete = true;
        List<PluginInfo> infos = getServerPluginInfos(context);
        if(infos.size() > 0) {
            for (PluginInfo pluginInfo : infos) {
                String fileName = pluginInfo.getIconName();
                File file = new File(Constant.PLUGIN_ICONS_PATH + fileName);
                if (!(file.exists() && file.length() == pluginInfo.getSize())) {
                    String url = getServerUrl() + pluginInfo.getIconPath();
                    boolean isDownload = ImTransportUtils.HttpGetFile(url, Constant.PLUGIN_ICONS_PATH + fileName);
                    if (!isDownload) {
                        isComplete = false;
                    }
                }
            }
        } else {
            isComplete = false;
        }
        setPluginValue(context, KEY_DOWNLOAD_PLUGINS_ICONS_COMPLETED, isComplete);
        return isComplete;
    }


    /**
     * Checks the default locale's language code. For example, "zh" gives true, "en" gives false,
     * and an empty code gives false.
     */
    static boolean isChineseEnv() {
        String language = Locale.getDefault().getLanguage();
        return !TextUtils.isEmpty(language) && language.startsWith("zh");
    }
}
