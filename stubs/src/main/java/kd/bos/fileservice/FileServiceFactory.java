// Stand-in for the host platform's kd.bos.fileservice.FileServiceFactory: a file service over the folder kd.files.dir (default target/files).
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

public class FileServiceFactory {

    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

    public static FileService getAttachmentFileService() {
        return new FolderFileService();
    }

    /** The folder files live in: system property kd.files.dir, default target/files. */
    public static File getFilesDir() {
        return new File(System.getProperty("kd.files.dir", "target/files"));
    }

    private static final class FolderFileService implements FileService {

        @Override
        public File getFile(String url) {
            return new File(getFilesDir(), url);
        }

        @Override
        public void download(String url, OutputStream out, String userAgent) {
            File file = getFile(url);
            try {
                Files.copy(file.toPath(), out);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read file " + url, e);
            }
        }

        @Override
        public String upload(String fileName, InputStream in) {
            String url = COUNTER.incrementAndGet() + "/" + new File(fileName).getName();
            File target = new File(getFilesDir(), url);
            try {
                Files.createDirectories(target.getParentFile().toPath());
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot store file " + fileName, e);
            }
            return url;
        }
    }
}
