/*
 * Walks the mobile lists as user 11. On the inquiry list's nostorage tab, rows 111 and 112 are
 * shown and the info panel is hidden. The noreceipt tab lists six rows, and the first opens its
 * inquiry. The bid bill list on nostorage opens bill 605 from its first row. The notice list on
 * its all tab shows two notices, and the second opens the mobile notice, whose label shows the
 * notice's HTML content.
 */
package kd.scm.quo.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scm.quo.HostScript;

/** The mobile lists filter by their tab, a row opens its bill, the mobile notice shows its content. */
class QuoMobileInquiryListPluginTest {

    @Test
    void tabsFilterRowsOpenTheirBillAndTheNoticeShowsItsContent() {
        HostScript host = new HostScript("inquiry.json", "home.json");
        String opened = host.run("login 11\nopen quo_mobinquirylist activeTab=nostorage\nshow list\nshow flexinfo");
        assertTrue(opened.contains("list quo_mobinquirylist: 2 rows\nlist[0] id=111 ") && opened.contains("\nlist[1] id=112 "), opened);
        // An empty value marked hidden: with rows present, the info panel is not shown.
        assertTrue(opened.contains("flexinfo =  (hidden)"), opened);
        String quoting = host.run("tab tabap noreceipt\nshow list\nlink billno 0");
        assertTrue(quoting.contains("list quo_mobinquirylist: 6 rows\nlist[0] id=100 ") && !quoting.contains("id=111 "), quoting);
        assertTrue(quoting.contains("open quo_inquiry pk=100 "), quoting);

        // Two closes leave the opened inquiry and then the inquiry list before the bid list opens.
        String bids = host.run("close\nclose\nopen quo_mobbidbilllist activeTab=nostorage\nshow list\nlink billno 0");
        assertTrue(bids.contains("list quo_mobbidbilllist: 2 rows\nlist[0] id=605 "), bids);
        assertTrue(bids.contains("open quo_bidbill pk=605 "), bids);

        String notice = host.run("close\nclose\nopen quo_mobnoticelist activeTab=all mainappid=quo\nshow list\nlink billno 1\nshow labels");
        assertTrue(notice.contains("list quo_mobnoticelist: 2 rows\nlist[0] id=610 billno=GG-011 noticetitle=询价公告 ")
                && notice.contains("\nlist[1] id=611 billno=GG-012 noticetitle=定向公告 "), notice);
        assertTrue(notice.contains("open quo_mobnotice pk=611 ") && notice.contains("label content = <p>定向</p>"), notice);
    }
}
