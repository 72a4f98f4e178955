/*
 * Installs a number-location dictionary and a native library copied from the assets of a separate
 * location plugin package, then loads that library into the process. init picks the library asset
 * for the device ABI, has initResource copy each asset into the app's private "lib" directory
 * through copyToFile, and then loads the copied library. uninstall deletes both copied files. The
 * static installed flag and a boolean in the "plugin" shared preferences hold state outside any
 * one instance.
 */
package com.welrerio.richmessage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welrerio.richmessage.ui.MessageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class NumberLocationManager {
    /**
     * Set to true only after System.load succeeds in init, and shared by the whole process because
     * it is static.
     */
    public static boolean installed = false;
    private Context mContext;

    public NumberLocationManager(Context ctx) {
        mContext = ctx;

    }

    /**
     * Returns false when an asset copy throws or the library fails to load. Both files must be in
     * place before System.load, so the two copies come first.
     */
    public boolean init() {
        boolean ret = true;
        String dicName = "libnumberinfo.bin";
        String libName = null;
        // The ABI property selects which library asset to copy. ABIs other than x86, armeabi and
        // armeabi-v7a leave libName null.
        String platform = MessageUtils.getSystemProperties("ro.product.cpu.abi", "");
        if ("x86".equalsIgnoreCase(platform)) {
            libName = "libnumberlocation-jni-x86.so";
        } else if ("armeabi".equalsIgnoreCase(platform)) {
            libName = "libnumberlocation-jni-armeabi.so";
        } else if ("armeabi-v7a".equalsIgnoreCase(platform)) {
            libName = "libnumberlocation-jni-armeabi-v7a.so";
        }

        try {
            File ftmp = mContext.getDir("lib", Context.MODE_PRIVATE);
            initResource(ftmp, dicName, dicName);
            // Every ABI variant is saved under one fixed name, so the load below and uninstall
            // need not know which asset was used.
            initResource(ftmp, libName, "libnumberlocation-jni.so");

            // If initResource returned without copying, because the plugin is absent or its
            // signature differs, the file does not exist. System.load then throws
            // UnsatisfiedLinkError, which ends here with false.
            try {
                // The library is loaded from the directory returned by getDir("lib").
                System.load(new File(ftmp, "libnumberlocation-jni.so").getAbsolutePath());
            } catch (Exception | UnsatisfiedLinkError e) {
                Log.e("NumberLocationTest", "exception----->" + e);
                return false;
            }
            installed = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes each copied file from the private "lib" directory if it exists, then records false
     * in the plugin preference.
     */
    public static void uninstall(Context context) {

        File ftmp = context.getDir("lib", Context.MODE_PRIVATE);
        String dicName = "libnumberinfo.bin";
        String libName = "libnumberlocation-jni.so";
        File file = new File(ftmp, dicName);
        if (file.exists()) {
            file.delete();
        }
        File file1 = new File(ftmp, libName);
        if (file1.exists()) {
            file1.delete();
        }
        putToSharedPrefer(context, false);
    }

    // Copies an asset of the location plugin package into the given directory, unless it is already there.
    private void initResource(File ftmp, String oriRes, String desRes) throws IOException {
        InputStream is = null;
        File file = new File(ftmp, desRes);
        try {
            // An existing destination file is kept as it is, so a file already present is not
            // copied again.
            if (file.exists()) {
                return;
            }

            Context locationCtx = null;
            Log.d("pi", "locationCtx1   " + locationCtx);
            // Copying goes ahead only when the plugin package is signed with the same certificate
            // as this app. Otherwise the method returns with no file and no error.
            if (mContext.getPackageManager().checkSignatures(mContext.getPackageName(),
                    "com.welrerio.richmessage.plugin.location") != PackageManager.SIGNATURE_MATCH) {
                return;
            }
            try {
                // A missing plugin package only prints a stack trace and leaves locationCtx null,
                // which the next check turns into a silent return.
                locationCtx = mContext.createPackageContext("com.welrerio.richmessage.plugin.location",
                        Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (locationCtx == null)
                return;

            is = locationCtx.getAssets().open(oriRes);
            // A failed copy is logged, its partial file is removed, and the caller is told.
            boolean rt = copyToFile(is, file);
            Log.d("NumberLocationTest", "initNumberLocationDynamicLibrary: copy libnumberinfo.bin, success----->" + rt);
            if (!rt) {
                file.delete();
                throw new IOException("copy failed: " + desRes);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The asset stream is closed on every path, and an IOException thrown by close also
            // reaches the caller.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * android.os.FileUtils is hidden from the public SDK, so its copyToFile is reached by
     * reflection. Failing to find or invoke it, or a false result from it, yields false.
     */
    private static boolean copyToFile(InputStream inputStream, File destFile) {
        Log.d("NumberLocationTest", "copyToFile is run,destFile---->" + destFile);
        boolean ret = false;
        try {
            Class c = Class.forName("android.os.FileUtils");
            Method method = c.getMethod("copyToFile", InputStream.class, File.class);
            ret = (Boolean) method.invoke(null, inputStream, destFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;

    }

    /**
     * Stores the flag under the plugin package name in the "plugin" preferences file. commit
     * writes it synchronously before returning.
     */
    public static void putToSharedPrefer(Context context, boolean value) {
        SharedPreferences s = context.getSharedPreferences("plugin", Context.MODE_PRIVATE);
        s.edit().putBoolean("com.welrerio.richmessage.plugin.location", value).commit();

    }

    /**
     * Reads the flag written by putToSharedPrefer and defaults to false when it was never stored.
     */
    public static boolean getSharedPrefer(Context context) {
        SharedPreferences s = context.getSharedPreferences("plugin", Context.MODE_PRIVATE);
        return s.getBoolean("com.welrerio.richmessage.plugin.location", false);
    }
}
