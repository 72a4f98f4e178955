package org.apache.commons.fileupload;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The download side of multipart: splits a multipart HTTP response into items made by the
 * factory. A part without a file name is a form field.
 */
public abstract class FileDownloadBase {

    public abstract FileItemFactory getFileItemFactory();

    public abstract void setFileItemFactory(FileItemFactory factory);

    public List<FileDownloadItem> parseRequest(ResponseContext ctx) throws FileDownloadException, IOException {
        String contentType = ctx.getContentType();
        if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/")) {
            throw new FileDownloadException("the response is not multipart: " + contentType);
        }
        ParameterParser parser = new ParameterParser();
        parser.setLowerCaseNames(true);
        String boundary = parser.parse(contentType, new char[] {';', ','}).get("boundary");
        if (boundary == null) {
            throw new FileDownloadException("the response has no multipart boundary");
        }
        List<FileDownloadItem> items = new ArrayList<FileDownloadItem>();
        try {
            MultipartStream multi = new MultipartStream(ctx.getInputStream(),
                    boundary.getBytes("ISO-8859-1"), 4096, null);
            boolean next = multi.skipPreamble();
            while (next) {
                String fieldName = null;
                String fileName = null;
                String partType = null;
                for (String line : multi.readHeaders().split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String name = line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH);
                    String value = line.substring(colon + 1).trim();
                    if (name.equals("content-disposition")) {
                        Map<String, String> params = parser.parse(value, ';');
                        fieldName = params.get("name");
                        fileName = params.get("filename");
                    } else if (name.equals("content-type")) {
                        partType = value;
                    }
                }
                FileItem item = getFileItemFactory().createItem(fieldName, partType, fileName == null, fileName);
                OutputStream out = item.getOutputStream();
                multi.readBodyData(out);
                out.close();
                items.add((FileDownloadItem) item);
                next = multi.readBoundary();
            }
        } catch (MultipartStream.MalformedStreamException e) {
            throw new FileDownloadException("bad multipart response", e);
        } catch (FileUploadBase.FileUploadIOException e) {
            throw new FileDownloadException("bad multipart response", e);
        }
        return items;
    }
}
