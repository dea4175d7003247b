// Stand-in for the host platform's kd.bos.form.control.events.UploadListener: hears file uploads.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
