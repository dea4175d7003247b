/*
 * Checks that a supplier user can read notices and reply to them through the notice form and its
 * reply form. It asserts both the controls shown and the rows stored on the notice. The rows
 * helper flattens one entry into supplier-id:value strings, so a whole entry compares as a single
 * list. Opening a notice marks the rows of the user's suppliers. Each affirmed reply adds a
 * replyentity row for one of those suppliers. The reply button hides once all of them have
 * replied.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.store.Store;
import kd.scm.quo.HostScript;

/** A supplier reads a notice (its rows marked read) and replies through quo_notice_reply. */
class QuoNoticeReplyPluginTest {

    /**
     * Reloads the notice from storage each time, so rows reflects what the forms saved.
     */
    private static DynamicObject notice(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "quo_notice", null);
    }

    /** "supplier:status" of each stored supplier row, or "supplier1:text" of each reply row. */
    private static List<String> rows(long id, String entry, String supplier, String field) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : notice(id).getDynamicObjectCollection(entry)) {
            // Reads the reference's id column as supplier + "_id", so supplier is the base
            // property name. A null field prints nothing after the colon, as in 302:.
            list.add(row.getLong(supplier + "_id") + ":" + row.getString(field));
        }
        return list;
    }

    @Test
    void readsAndRepliesUntilAllTheUsersSuppliersReplied() {
        HostScript host = new HostScript("notice.json");
        // A fixed instant lets replytime be compared for exact equality.
        Date now = new Date(1780000000000L);
        TimeServiceHelper.setNow(now);
        // Opening marks only the rows of user 11's suppliers, 301 and 303, with status 3; 302
        // stays empty.
        String opened = host.run("login 11\nopen quo_notice 501\nshow entryentity\nshow replybutton");
        assertTrue(opened.contains("entryentity: 2 rows") && opened.contains("replybutton = \n"), opened);
        assertEquals("[301:3, 302:, 303:3]", rows(501, "entryentity", "supplier", "replystatus").toString());

        // The first reply goes to 301. Affirm saves it and closes the reply form, and the button
        // stays because 303 has not replied.
        String first = host.run("op reply\nshow supplier\nset replytext 收到\nop affirm\nshow replybutton");
        assertTrue(first.startsWith("open quo_notice_reply billId=501\n"), first);
        assertTrue(first.contains("supplier = 甲供应商(301)\nmessage: 答复成功。\nclose quo_notice_reply"), first);
        assertTrue(first.endsWith("replybutton = \n"), first);
        DynamicObject reply = notice(501).getDynamicObjectCollection("replyentity").get(0);
        // replyname holds the logged-in user, and replytime holds the fixed clock.
        assertEquals(11L, reply.getLong("replyname_id"));
        assertEquals(now, reply.getDate("replytime"));

        String second = host.run("op reply\nshow supplier\nset replytext 甲二收到\nop affirm\nshow replybutton");
        // After the second reply, for 303, every supplier of user 11 has replied, so the button
        // hides.
        assertTrue(second.contains("supplier = 甲二供应商(303)") && second.endsWith("replybutton =  (hidden)\n"), second);
        // Reply rows are stored in the order they were affirmed.
        assertEquals("[301:收到, 303:甲二收到]", rows(501, "replyentity", "supplier1", "replytext").toString());
    }

    @Test
    void replyStatusAndAllRepliedRules() {
        HostScript host = new HostScript("notice.json");
        // open to all: no reply controls, nothing marked
        String all = host.run("login 11\nopen quo_notice 500\nshow replybutton\nshow reply_info\nclose");
        assertTrue(all.contains("replybutton =  (hidden)") && all.contains("reply_info =  (hidden)"), all);

        // not invited: no row marked, the reply form has no supplier to reply for
        String uninvited = host.run("open quo_notice 502\nop reply\nset replytext 收到\nop affirm\nclose\nclose");
        assertTrue(uninvited.contains("message: 企业名称不能为空。"), uninvited);
        assertEquals("[302:]", rows(502, "entryentity", "supplier", "replystatus").toString());
        assertTrue(notice(502).getDynamicObjectCollection("replyentity").isEmpty());

        // empty text: refused, the form stays open
        String empty = host.run("open quo_notice 501\nop reply\nop affirm");
        assertTrue(empty.contains("message: 答复说明不能为空。") && !empty.contains("close quo_notice_reply"), empty);
        assertTrue(notice(501).getDynamicObjectCollection("replyentity").isEmpty());
        // Stores user 11's reply, which user 12 must not see.
        host.run("set replytext 收到\nop affirm\nclose");

        // another user sees only his supplier's replies (none yet, so he still may reply); all rows stay stored
        String other = host.run("login 12\nopen quo_notice 501\nshow replyentity\nshow replybutton");
        assertTrue(other.contains("replyentity: 0 rows") && other.endsWith("replybutton = \n"), other);
        assertEquals("[301:3, 302:3, 303:3]", rows(501, "entryentity", "supplier", "replystatus").toString());

        // no longer audited: no reply form
        Store.get().getRow("sou_notice", 501L).put("billstatus", "B");
        String refused = host.run("op reply");
        // The reply is refused before the reply form opens.
        assertTrue(refused.startsWith("error: 当前公告目前不是可答复状态。") && !refused.contains("open quo_notice_reply"), refused);
    }
}
