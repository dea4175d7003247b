// Stand-in for the host platform's kd.bos.fileservice.FileService: files kept in a local folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileService {

    /** Copies the file at {@code url} (a path under the files folder) to {@code out}. */
    void download(String url, OutputStream out, String userAgent);

    /** Stand-in only: stores {@code in} under the files folder as {@code fileName}; returns its url. */
    String upload(String fileName, InputStream in);

    /** Stand-in only: the local file behind {@code url}. */
    File getFile(String url);
}
