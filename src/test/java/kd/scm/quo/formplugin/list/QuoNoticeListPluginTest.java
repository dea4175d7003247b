package kd.scm.quo.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.store.Store;
import kd.scm.quo.HostScript;

/** The notice list shows the audited, confirmed notices open to all or to the user's suppliers. */
class QuoNoticeListPluginTest {

    @Test
    void listsAuditedConfirmedNoticesOpenToTheUser() {
        HostScript host = new HostScript("notice.json");
        String shown = host.run("login 11\nlist quo_notice\nshow list");
        // GG-003 is for B only, GG-004 is not audited, GG-005 not confirmed
        assertTrue(shown.contains("list quo_notice: 2 rows"), shown);
        assertTrue(shown.contains("billno=GG-001") && shown.contains("billno=GG-002"), shown);
        // Only the first output line is compared. The notice opens in edit status.
        assertEquals("open quo_notice pk=501 status=EDIT", host.run("link billno 1").trim().split("\n")[0]);
    }

    @Test
    void refusesANoticeNoLongerAuditedOrGone() {
        HostScript host = new HostScript("notice.json");
        host.run("login 11\nlist quo_notice");
        // The link checks storage again when clicked, so a notice unaudited or removed after the
        // list loaded is refused.
        Store.get().getRow("sou_notice", 500L).put("billstatus", "B");
        assertEquals("error: 您当前无此单据查看权限。", host.run("link billno 0").trim());
        Store.get().removeRow("sou_notice", 501L);
        assertEquals("error: 您当前无此单据查看权限。", host.run("link billno 1").trim());
        // Both refusals leave the list as the current view.
        assertTrue(host.runner.currentView().getDefinition().isList(), "no bill opened");
    }
}
