package com.welrerio.richmessage.plugin;

import android.os.Environment;

/**
 * Folders on external storage for downloaded plug-ins, their icons and wallpapers; each ends in
 * a separator, so a file name is appended directly.
 */
public class Constant {
    private static final String BASE_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/welrerio/richmessage/";

    public static final String PLUGIN_SAVE_PATH = BASE_PATH + "plugins/";
    public static final String PLUGIN_ICONS_PATH = BASE_PATH + "plugins/icons/";
    public static final String WALLPAPER_PATH = BASE_PATH + "wallpapers/";
}
