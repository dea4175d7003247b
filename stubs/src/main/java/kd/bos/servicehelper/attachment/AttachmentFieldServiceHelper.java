// Stand-in for the host platform's kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper: removes attachment-field files (bd_attachment rows).
package kd.bos.servicehelper.attachment;

import kd.bos.store.Store;
import kd.bos.store.Values;

public class AttachmentFieldServiceHelper {

    /**
     * Deletes the bd_attachment rows with these ids (an attachment-field row has the id of its bd_attachment row).
     * The physical table name of the real platform is not used.
     */
    public static void removeAttachmentsByAttPkIds(String entity, String tableName, Object[] attPkIds) {
        String table = Store.tableOf("bd_attachment");
        for (Object id : attPkIds) {
            Store.get().removeRow(table, Values.toLong(id));
        }
    }
}
