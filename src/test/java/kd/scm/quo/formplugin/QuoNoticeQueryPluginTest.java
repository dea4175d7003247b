package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scm.quo.HostScript;

/** The sourcing notice view (quo_noticequery opened with noticeId or the notice's id). */
class QuoNoticeQueryPluginTest {

    @Test
    void showsContentAttachmentsAndLinksToTheSourceBill() {
        HostScript host = new HostScript("notice.json");
        // Both openings run the same shows, so their outputs can be compared.
        String show = "\nshow\nshow labels\nshow attachmentpanel\nshow baritemap\nshow srcbaritemap";
        String shown = host.run("login 11\nopen quo_noticequery noticeId=500" + show);
        assertTrue(shown.contains("status=VIEW") && shown.contains("noticetitle=轴承询价公告 billno=GG-001"), shown);
        assertTrue(shown.contains("label richtexteditor = <p>欢迎报价</p>"), shown);
        assertTrue(shown.contains("attachmentpanel = [{uid=601, name=规格书.pdf, url=notice/spec.pdf"), shown);
        // An inquiry notice shows baritemap and hides srcbaritemap.
        assertTrue(shown.contains("baritemap = \n") && shown.contains("srcbaritemap =  (hidden)"), shown);
        // op donothing follows the source link, here to the inquiry list for XJ-001.
        assertTrue(host.run("op donothing").startsWith("open list quo_inquiry srcbillno=XJ-001\n"));

        // opened by the notice's id: the same view
        String byId = host.run("close\nclose\nopen quo_noticequery 500" + show);
        // The outputs differ before "\nform" only in how the form was opened, so the comparison
        // starts there.
        assertEquals(shown.substring(shown.indexOf("\nform")), byId.substring(byId.indexOf("\nform")));
    }

    @Test
    void sourceLinkByBusinessTypeUserAndNotice() {
        HostScript host = new HostScript("notice.json");
        // a bid notice of the tendering side: the project list, filtered by the source number
        String tender = host.run("login 11\nopen quo_noticequery noticeId=502\nshow baritemap\nshow srcbaritemap\nop donothing");
        // The tendering notice swaps the two bar items.
        assertTrue(tender.contains("baritemap =  (hidden)") && tender.contains("srcbaritemap = \n"), tender);
        assertTrue(tender.contains("open list tnd_project filter=[(billno = ZB-001)] srcbillno=ZB-001"), tender);

        // no source bill: no link shown, nothing opens
        String none = host.run("close\nclose\nopen quo_noticequery noticeId=501\nshow baritemap\nshow srcbaritemap\nop donothing");
        assertTrue(none.contains("baritemap =  (hidden)") && none.contains("srcbaritemap =  (hidden)"), none);
        // Without a source the op still succeeds but opens nothing.
        assertTrue(none.endsWith("srcbaritemap =  (hidden)\nop donothing: success\n"), none);

        // a user who is not a supplier's user goes to the login page
        String inner = host.run("close\nlogin 1\nopen quo_noticequery noticeId=500\nop donothing");
        // User 1 is sent to the login page instead of the source list.
        assertTrue(inner.contains("url: http://localhost:8080/ierp/login.html") && !inner.contains("open list"), inner);

        assertTrue(host.run("close\nopen quo_noticequery noticeId=999")
                .endsWith("noticeId=999\nerror: 您要读取的数据在系统中不存在，可能已经被删除。\n"));
        // A missing id fails the same way by pk as by noticeId.
        assertTrue(host.run("close\nopen quo_noticequery 999").endsWith("pk=999\nerror: 您要读取的数据在系统中不存在，可能已经被删除。\n"));
    }
}
