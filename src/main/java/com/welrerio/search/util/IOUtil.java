package com.welrerio.search.util;

import java.io.File;
import java.io.IOException;

public class IOUtil {

    private IOUtil() {
    }

    public static String concatPath(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar) {
                sb.append(File.separatorChar);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static void createFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        file.createNewFile();
    }

    /**
     * Deletes everything under dir; dir itself stays.
     */
    public static void deleteFilesInDir(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            delete(f);
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            deleteFilesInDir(file.getPath());
        }
        file.delete();
    }

    /**
     * Bytes held by file, or by everything under it when it is a directory.
     */
    public static long getUsedSpace(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getUsedSpace(f);
            }
        }
        return size;
    }
}
