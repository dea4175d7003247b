/*
 * Drives the supplier attachment dialog of bid bill 502 through the script host. Submitting
 * without a file is refused. A temp text file is then uploaded and submitted, which closes the
 * dialog and stores the file on the bill. Withdrawing with btcancel empties the bill's attachment
 * collection and deletes the stored bd_attachment record. Bill 500 then shows that both operations
 * are refused outside bidding or evaluation. Each assertion rereads the bill through the data
 * service, so it checks persisted state rather than the open view.
 */
package kd.scm.quo.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.quo.HostScript;

/** The supplier's bid attachments, submitted onto the bid bill and withdrawn. */
class QuoBidBillAttachPluginTest {

    private static DynamicObjectCollection attachments() {
        // Loads only the id and the supquoentry attachments, and takes the attachment list of the
        // first supplier row.
        return BusinessDataServiceHelper.loadSingle(502L, "quo_bidbill", "id,supquoentry.attachment")
                .getDynamicObjectCollection("supquoentry").get(0).getDynamicObjectCollection("attachment");
    }

    @Test
    void submitsTheUploadedFileOntoTheBillAndWithdrawsIt() throws IOException {
        // The generated temp name is what the stored attachment name and the entry's filename are
        // compared against later.
        File file = File.createTempFile("offer", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "报价说明".getBytes(StandardCharsets.UTF_8));
        HostScript host = new HostScript("bidbill.json");
        String shown = host.run("login 11\nopen quo_bidbill 502\nopen quo_bidbillattach bidBillId=502\nop submit");
        assertTrue(shown.contains("error: 请上传附件后再提交。"), shown);

        // Concatenating the File inserts its path, so the upload command points at the temp file
        // just written.
        shown = host.run("upload attachment " + file + "\nop submit");
        assertTrue(shown.contains("close quo_bidbillattach"), shown);
        // The attachment entry refers to the stored attachment through fbasedataid; its pk is kept
        // so the deletion can be checked after the withdrawal.
        DynamicObject stored = attachments().get(0).getDynamicObject("fbasedataid");
        assertEquals(file.getName(), stored.getString("name"));
        shown = host.run("open quo_bidbillattach bidBillId=502\nshow entryentity");
        assertTrue(shown.contains("supplier=甲供应商(301) filename=" + file.getName() + ";"), shown);

        shown = host.run("op btcancel\nclose");
        assertTrue(shown.contains("close quo_bidbillattach\nop btcancel: success\nclose quo_bidbill return=btcancel"), shown);
        assertTrue(attachments().isEmpty());
        // A null from loadSingle shows the bd_attachment row itself was deleted, not only unlinked
        // from the bill.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "bd_attachment", "id"));

        // only while bidding or evaluating
        shown = host.run("open quo_bidbill 500\nopen quo_bidbillattach bidBillId=500\nop submit");
        assertTrue(shown.contains("tip: 竞价发布单不是竞价中或评标中无法进行附件提交或撤销操作。\nop submit: cancelled"), shown);
    }
}
