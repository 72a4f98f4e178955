/*
 * A concrete downloader that only stores the FileItemFactory the base class reaches through the
 * two overridden accessors.
 */
package org.apache.commons.fileupload;

public class FileDownloader extends FileDownloadBase {
    private FileItemFactory fileItemFactory;

    /**
     * Leaves the factory null until setFileItemFactory is called.
     */
    public FileDownloader() {
    }

    public FileDownloader(FileItemFactory pFileItemFactory) {
        this.fileItemFactory = pFileItemFactory;
    }

    @Override
    public FileItemFactory getFileItemFactory() {
        return this.fileItemFactory;
    }

    @Override
    public void setFileItemFactory(FileItemFactory factory) {
        this.fileItemFactory = factory;
    }

}
