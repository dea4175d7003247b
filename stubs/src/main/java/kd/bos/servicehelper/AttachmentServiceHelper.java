// Stand-in for the host platform's kd.bos.servicehelper.AttachmentServiceHelper: attachment-panel files kept as rows of the host table bos_attachment.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.store.Store;
import kd.bos.store.Values;

/**
 * A bos_attachment row: id, formid, interid (the bill pk as text), attkey (the panel key), name, url (under the
 * files folder, see FileServiceFactory), size, type (file extension), createtime, creator.
 */
public class AttachmentServiceHelper {

    public static final String TABLE = "bos_attachment";

    /** The files attached to panel {@code panelKey} of bill {@code pk} of form {@code formId}, oldest first. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey, boolean tempAccess) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : Store.get().rows(TABLE)) {
            if (String.valueOf(formId).equals(Values.toStr(row.get("formid")))
                && String.valueOf(pk).equals(Values.toStr(row.get("interid")))
                && String.valueOf(panelKey).equals(Values.toStr(row.get("attkey")))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("uid", row.get("id"));
                item.put("name", row.get("name"));
                item.put("url", row.get("url"));
                item.put("size", row.get("size"));
                item.put("type", row.get("type"));
                item.put("createdate", row.get("createtime"));
                list.add(item);
            }
        }
        return list;
    }
}
