package kd.scm.quo.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scm.quo.HostScript;

/** The inquiry list shows the audited inquiries the user's suppliers may see. */
class QuoInquiryListTest {

    @Test
    void listsOnlyWhatTheUsersSupplierMaySeeNewestFirst() {
        HostScript host = new HostScript("inquiry.json");
        // Only audited inquiries that are open to all or directed at the user's supplier are
        // listed.
        String shown = host.run("login 11\nlist quo_inquiry\nshow list");
        assertTrue(shown.contains("list quo_inquiry: 2 rows"), shown);
        // the directed one to A first (id desc), then the one open to all; B's and the unaudited are not listed
        assertTrue(shown.matches("(?s).*list\\[0\\] id=101 billno=XJ-002.*supplierstatus=待报价.*"), shown);
        assertTrue(shown.matches("(?s).*list\\[1\\] id=100 billno=XJ-001.*supplierstatus=待报价.*"), shown);
        assertFalse(shown.contains("XJ-003") || shown.contains("XJ-004"), shown);

        // Rows are in descending id order, so row 0 is 101, and it opens read-only.
        assertEquals("open quo_inquiry pk=101 status=VIEW", host.run("link billno 0").trim());
    }
}
