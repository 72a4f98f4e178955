/*
 * Holds one plugin catalogue entry and moves it between a server XML element, the plugins content
 * provider and the UI. CreateFromXml builds an entry from element attributes, deriving file and
 * icon names from their paths; importDB writes every field as a row, inserting or updating by
 * server_id; the two exportDB methods read a row back by package name or from a positioned cursor.
 * updatePluginStatus changes only the status column. getName and getDescription return the Chinese
 * text in a Chinese environment when it is non-empty, else the default text.
 */
package com.welrerio.richmessage.plugin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.richmessage.plugin.PluginsDatabaseHelper.PluginsSettings;

import org.xmlpull.v1.XmlPullParser;

public class PluginInfo extends ServerInfo {
	
	private String mNameZh;
	/**
	 * Last path segment of mIconPath when built from XML; it is stored in the "icon_name" column,
	 * not "icon_file_name".
	 */
	private String mIconFileName;
	private String mIconPath;
	private String mPackageName;
	/**
	 * Stays 0 when the XML has no type attribute; the details screen treats 1 as a theme.
	 */
	private int mType;
	private String mDescription;
	private String mDescriptionZh;

	private static final String ATTR_PACKAGE_NAME = "package_name";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_NAME_ZH = "name_zh";
	private static final String ATTR_ICON_PATH = "icon_path";
	private static final String ATTR_DESCRIPTION = "description";
	private static final String ATTR_DESCRIPTION_ZH = "description_zh";
	
	static PluginInfo CreateFromXml(final XmlPullParser xpp) {
		PluginInfo info = new PluginInfo();
		
		// Numeric attributes are parsed only when present and non-empty, so missing ones keep
		// their default; a non-numeric value throws NumberFormatException.
		final String serverId = xpp.getAttributeValue(null, "server_id");
		if (!TextUtils.isEmpty(serverId)) {
			info.mServerId = Integer.parseInt(serverId);
		}

		info.mName = xpp.getAttributeValue(null, "name");
		info.mNameZh = xpp.getAttributeValue(null, ATTR_NAME_ZH);
		info.mPackageName = xpp.getAttributeValue(null, ATTR_PACKAGE_NAME);
		info.mPath = xpp.getAttributeValue(null, "path");
		// Keeps the text after the last '/': "dl/p/chat.apk" gives "chat.apk", and a path with no
		// '/' gives index -1 + 1 = 0, the whole path. The path attribute must be present, since
		// substring is called on it.
		info.mFileName = info.mPath.substring(info.mPath.lastIndexOf('/') + 1);

		final String type = xpp.getAttributeValue(null, ATTR_TYPE);
		if (!TextUtils.isEmpty(type)) {
			info.mType = Integer.parseInt(type);
		}
		final String version = xpp.getAttributeValue(null, "version");
		if (!TextUtils.isEmpty(version)) {
			info.mVersion = Integer.parseInt(version);
		}
		info.mIconPath = xpp.getAttributeValue(null, ATTR_ICON_PATH);
		// Same derivation as the file name, so the icon_path attribute is likewise required.
		info.mIconFileName = info.mIconPath.substring(info.mIconPath.lastIndexOf('/') + 1);
		final String size = xpp.getAttributeValue(null, "size");
		if (!TextUtils.isEmpty(size)) {
			info.mSize = Long.parseLong(size);
		}
		info.mDescription = xpp.getAttributeValue(null, ATTR_DESCRIPTION);
		info.mDescriptionZh = xpp.getAttributeValue(null, ATTR_DESCRIPTION_ZH);

		return info;
	}
	
    /**
     * Upserts this entry: server_id is the key, so a second import of the same server entry
     * rewrites its row instead of adding another.
     */
    public void importDB(Context context) {
    	boolean isExist = false;
        final ContentResolver cr = context.getContentResolver();
        final Cursor cursor = cr.query(PluginsSettings.CONTENT_URI,
            	new String[] { "_id" }, "server_id = ? ", new String[] { String.valueOf(mServerId) }, null);
        try {
        	if ((cursor != null) && cursor.moveToFirst()) {
            	// Keeps the existing row id so the update below can target exactly that row.
            	_id = cursor.getInt(0);
            	isExist = true;
        	}
        }
        finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        
        ContentValues values = new ContentValues();
        values.put("server_id", mServerId);
        values.put("name", mName);
        values.put("name_zh", mNameZh);
        values.put("file_name", mFileName);
        values.put("package_name", mPackageName);
        values.put("path", mPath);
        values.put("type", mType);
        values.put("version", mVersion);
        values.put("icon_name", mIconFileName);
        values.put("icon_path", mIconPath);
        values.put("size", mSize);
        // Status and download status are written from the current fields; CreateFromXml does not
        // set them, so importing a freshly parsed entry stores whatever values they hold.
        values.put("status", mStatus);
        values.put("description", mDescription);
        values.put("description_zh", mDescriptionZh);
        values.put("download_status", mDownloadStatus);
        
        if (!isExist) {
        	cr.insert(PluginsSettings.CONTENT_URI, values);
        }
        else {
        	final Uri uri = Uri.withAppendedPath(PluginsSettings.CONTENT_URI, String.valueOf(_id));
        	// the provider ignores the id in the uri, so restrict the update to this row
        	cr.update(uri, values, "_id = ? ", new String[] { String.valueOf(_id) });
        }
    }

    /**
     * Sets the field and every row with this server_id, so the in-memory copy and the stored rows
     * agree.
     */
    public void updatePluginStatus(Context context, int status) {
    	mStatus = status;
        ContentValues values = new ContentValues(1);
        values.put("status", mStatus);

        context.getContentResolver().update(PluginsSettings.CONTENT_URI, values, "server_id = ? ", new String[] { String.valueOf(mServerId) });
    }

    /**
     * Returns the first row with this package name, or null when there is none or the query yields
     * no cursor; the finally block closes the cursor after the row has been copied.
     */
    public static PluginInfo exportDB(Context context, String appPackageName) {
        final ContentResolver cr = context.getContentResolver();
        final Cursor cursor =
            	cr.query(PluginsSettings.CONTENT_URI, null, "package_name = ? ", new String[] { appPackageName }, null);
        try {
        	if ((cursor != null) && cursor.moveToFirst()) {
                return exportDB(context, cursor);
        	}
        }
        finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }

        return null;
    }

    /**
     * Reads only the row the cursor is on, so the caller must position it first;
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent.
     */
    public static PluginInfo exportDB(Context context, Cursor cursor) {
        if (cursor != null) {
            PluginInfo info = new PluginInfo();
            info.mServerId = cursor.getInt(cursor.getColumnIndexOrThrow("server_id"));
            info.mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            info.mNameZh = cursor.getString(cursor.getColumnIndexOrThrow("name_zh"));
            info.mPackageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
            info.mPath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
            info.mFileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
            info.mType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            info.mVersion = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
            info.mIconFileName = cursor.getString(cursor.getColumnIndexOrThrow("icon_name"));
            info.mIconPath = cursor.getString(cursor.getColumnIndexOrThrow("icon_path"));
            info.mSize = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
            info.mDescription = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            info.mDescriptionZh = cursor.getString(cursor.getColumnIndexOrThrow("description_zh"));
            info.mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            info.mDownloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("download_status"));
            return info;
        }

        return null;
    }

    @Override
    public String getName() {
    	// Falls back to the default name when the Chinese one is null or empty, even in a Chinese
    	// environment.
    	if (PluginUtils.isChineseEnv() && !TextUtils.isEmpty(mNameZh)) {
		    return mNameZh;
		}
		else {
			return mName;
		}
    }

    String getPackageName() {
    	return mPackageName;
    }

    int getType() {
    	return mType;
    }

    String getIconName() {
    	return mIconFileName;
    }

    String getIconPath() {
    	return mIconPath;
    }

    String getDescription() {
    	// Same fallback as getName, applied to the description.
    	if (PluginUtils.isChineseEnv() && !TextUtils.isEmpty(mDescriptionZh)) {
		    return mDescriptionZh;
		}
		else {
			return mDescription;
		}
    }


	@Override
	public String toString() {
		return "PluginInfo: " + "mServerId: " + mServerId
								+ "mName: " + mName
								+ ", mNameZh: " + mNameZh
								+ ", mPackageName: " + mPackageName
								+ ", mType: " + mType
								+ ", mVersion: " + mVersion
								+ ", mPath: " + mPath
								+ ", mIconPath: " + mIconPath
								+ ", mStatus: " + mStatus
								+ ", mSzie: " + mSize
								+ "mDownloadStatus: " + mDownloadStatus
								+ ", mDescription: " + mDescription
								+ ", mDescriptionZh: "+ mDescriptionZh;
	}
}
