// Stand-in for the host platform's kd.bos.form.control.Toolbar: a toolbar (item clicks go through the view; uploads here).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Files were uploaded through item callbackKey of this toolbar. */
    public void upload(String callbackKey, Object[] urls) {
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(new UploadEvent(this, callbackKey, urls));
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(new UploadEvent(this, callbackKey, urls));
        }
    }
}
