/*
 * Describes one received instant-message attachment as a media Uri plus a MIME type, either given
 * directly or recovered from a downloaded zip. The String constructor keeps an http path as a
 * remote Uri and otherwise calls parseFromZip. That method first checks that every entry name
 * stays inside the unzip folder, then extracts the zip and deletes it. It points mFilePath at the
 * non-.txt entry and reads the MIME type from the .txt entry. isValid then reports whether the zip
 * path produced usable data.
 */
package com.welrerio.richmessage.xmessage;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ImFileInfo {
    private static final String TAG = "ImFileInfo";

    private Uri mFilePath = null;

    private String mMimeType = null;

    private String mZipPath = null;

    public ImFileInfo(Uri filePath, String mimeType) {
        mFilePath = filePath;
        mMimeType = mimeType;
    }

    /**
     * A null or empty zipPath leaves every field null, so isValid returns false.
     */
    public ImFileInfo(String zipPath) {
        if (!TextUtils.isEmpty(zipPath)) {
            mZipPath = zipPath;
            if (mZipPath.startsWith("http")) {
                mFilePath = Uri.parse(mZipPath);
            } else {
                parseFromZip(mZipPath);
            }
        }
    }

    public Uri getFilePath() {
        return mFilePath;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void parseFromZip(String zipPath) {
        File zip = new File(zipPath);
        try {
            // read data from the file
            File mediaFile = null;
            String mediaFileName = null;
            File txtFile = null;
            String txtFileName = null;
            String zipFolderPath = ZipUtils.getUnzipFolder();
            ArrayList<String> fileEntries = ZipUtils.getEntriesNames(zip);
            // Every entry is checked before anything is extracted, so one escaping name stops the
            // whole unpack. Names containing .txt anywhere count as the info file, and when
            // several other entries exist the last one becomes the media file.
            for (int i = 0; i < fileEntries.size(); i++) {
                if (!isInsideFolder(zipFolderPath, fileEntries.get(i))) {
                    throw new IOException("Invalid zip entry: " + fileEntries.get(i));
                }
                if (fileEntries.get(i).contains(".txt")) {
                    txtFileName = fileEntries.get(i);
                } else {
                    mediaFileName = fileEntries.get(i);
                }
            }
            // The zip is deleted only after a successful extraction; an exception before this
            // point leaves it on disk.
            ZipUtils.unZipFile(zip, zipFolderPath);
            zip.delete();
            mediaFile = new File(zipFolderPath + "/" + mediaFileName);
            mFilePath = Uri.parse("file://" + mediaFile.getPath());
            if (txtFileName != null) {
                txtFile = new File(zipFolderPath + "/" + txtFileName);
            }

            // Only the info text file is deleted after reading, while the extracted media file
            // stays where mFilePath points.
            String mimeType = getTxtContent(txtFile);

            if (txtFile != null && txtFile.exists()) {
                txtFile.delete();
            }
            mMimeType = mimeType;
        } catch (Exception e) {
            Log.e(TAG, "failure to parseFromZip exception:" + e.getMessage());
        }
    }

    /**
     * Canonical paths resolve any .. parts; with folder /data/unzip, the entry ../x becomes
     * /data/x, which fails. Appending the separator stops a sibling folder such as /data/unzip2
     * from matching.
     */
    private static boolean isInsideFolder(String folderPath, String entryName) throws IOException {
        String base = new File(folderPath).getCanonicalPath();
        String target = new File(folderPath + "/" + entryName).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Joins all non-empty lines, splits the result on ':' and returns the second piece, so a line
     * "type:image/jpeg" yields "image/jpeg". Any read error, including a null file, returns null.
     */
    private static String getTxtContent(File txtFile) {

        BufferedReader reader = null;
        String line = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(txtFile));
            do {
                line = reader.readLine();
                if (!TextUtils.isEmpty(line)) {
                    sb.append(line);
                }
            } while (line != null);
        } catch (Exception e) {
            Log.e(TAG, "reader.readLine()" + e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "reader.close() " + e.getMessage());
                }
            }
        }
        String[] item = sb.toString().split(":");
        return item[1];

    }

    /**
     * Requires a zip path; an http path is valid without a MIME type, and a local one needs both a
     * file Uri and a non-empty MIME type.
     */
    public boolean isValid() {
        return (!TextUtils.isEmpty(mZipPath) && (mZipPath.startsWith("http") || (mFilePath != null && !TextUtils
                .isEmpty(mMimeType))));
    }
}
