package com.welrerio.search.core;

import com.welrerio.search.util.IOUtil;
import com.welrerio.search.util.LoggerFactory;

import java.io.File;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Checks that the index on disk is one this Lucene can read.
 */
public class Version {

    public static final String INDEX_DIR_NAME = "index";

    private Version() {
    }

    /**
     * Deletes the index under searchDir when it can't be opened (an older or broken format), so
     * that it is built again.
     */
    public static void checkAndFixVersion(String searchDir) {
        File indexDir = new File(searchDir, INDEX_DIR_NAME);
        if (!indexDir.isDirectory()) {
            return;
        }
        try {
            Directory directory = new NIOFSDirectory(indexDir);
            try {
                if (IndexReader.indexExists(directory)) {
                    IndexReader.open(directory).close();
                }
            } finally {
                directory.close();
            }
        } catch (Exception e) {
            LoggerFactory.logger.error(Version.class, "incompatible index removed: ", e);
            IOUtil.deleteFilesInDir(indexDir.getPath());
        }
    }
}
