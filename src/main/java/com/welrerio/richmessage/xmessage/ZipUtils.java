package com.welrerio.richmessage.xmessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import android.os.Environment;

/**
 * The IM file folders on external storage, and the zip that carries an IM file with its info
 * file.
 */
public class ZipUtils {
    private static final String IM_DIR = "/welrerio/im/";

    private static String getFolder(String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + IM_DIR + name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can not create " + dir);
        }
        return dir.getPath();
    }

    /** A new absolute path {@code <base>_<time>.<ext>} in the IM send folder, which is created. */
    public static String getFileName(String base, String ext) throws IOException {
        String folder = getFolder("send");
        File file;
        long time = System.currentTimeMillis();
        do {
            file = new File(folder, base + "_" + time++ + "." + ext);
        } while (file.exists());
        return file.getPath();
    }

    /** The folder received IM zips are unpacked into. */
    public static String getUnzipFolder() throws IOException {
        return getFolder("files");
    }

    /** Writes the files, in order, as entries named after them. */
    public static void zipFiles(List<File> files, File zipFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                zos.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        } finally {
            zos.close();
        }
    }

    public static ArrayList<String> getEntriesNames(File zipFile) throws IOException {
        ArrayList<String> names = new ArrayList<String>();
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                names.add(entries.nextElement().getName());
            }
        } finally {
            zip.close();
        }
        return names;
    }

    public static void unZipFile(File zipFile, String folder) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    copy(in, os);
                } finally {
                    in.close();
                    os.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
