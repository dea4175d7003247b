/*
 * Walks one supplier user through the home-page widgets in sequence: the to-do counts and the
 * lists behind them, the inquiry, bid and notice cards, the portal stats cards and the main page's
 * tab switch. It then repeats the to-dos as a user with no bills. Every step runs on one host, and
 * each block closes what it opened before the next widget opens.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;

/** The home page's to-dos, cards and portal stats cards show the user's own bills. */
class QuoInquiryTodoPluginTest {

    @Test
    void toDosCardsAndStatsCardsShowTheUsersBills() {
        HostScript host = new HostScript("inquiry.json", "home.json");
        TimeServiceHelper.setNow(Timestamp.valueOf("2026-12-10 09:00:00"));
        // Clicking num1 opens the list behind the first count; show list prints the rows that list
        // holds.
        String todo = host.run("login 11\nopen quo_inquirytodo\nshow labels\nclick num1\nshow list");
        assertTrue(todo.contains("label num1 = 2\nlabel num2 = 1\nlabel num3 = 1\n"), todo);
        // the count's list holds exactly the counted inquiries
        assertTrue(todo.contains("open list quo_inquiry filter=[(id in [100, 101])]\nlist quo_inquiry: 2 rows"), todo);

        // The two closes leave the opened list and the inquiry to-do form before the bid to-do
        // opens.
        String bids = host.run("close\nclose\nopen quo_bidbilltodo\nshow labels\nclose");
        // The bid to-do gives the same 2, 1, 1 split for this user.
        assertTrue(bids.contains("label num1 = 2\nlabel num2 = 1\nlabel num3 = 1\n"), bids);

        // the inquiry card lists what can still be quoted, each with the supplier's status; a click opens it
        String card = host.run("open quo_inquirycard\nshow list\nselect 110\nclick billlistap\nclose\nclose");
        // The regex fixes the order and supplier status of all three rows: 100 and 101 are not
        // quoted yet, 110 is quoted.
        assertTrue(card.matches("(?s).*list quo_inquirycard: 3 rows\nlist\\[0\\] id=100 .*supplierstatus=待报价\n"
                + "list\\[1\\] id=101 .*supplierstatus=待报价\nlist\\[2\\] id=110 .*supplierstatus=已报价\n.*"), card);
        // Selecting a row and clicking the list opens that inquiry read-only.
        assertTrue(card.contains("open quo_inquiry pk=110 status=VIEW"), card);
        String bidCard = host.run("open quo_bidbillcard\nshow list\nclose");
        // The bid card holds five rows, 603 among them.
        assertTrue(bidCard.contains("list quo_bidbillcard: 5 rows") && bidCard.contains("id=603 "), bidCard);
        // 605 and 607 are left off the bid card.
        assertFalse(bidCard.contains("id=605 ") || bidCard.contains("id=607 "), bidCard);
        String noticeCard = host.run("open quo_noticecard\nshow list\nclose");
        // Notices 610, 611 and 613 are listed in that order; 612 is not listed.
        assertTrue(noticeCard.matches("(?s).*: 3 rows\nlist\\[0\\] id=610 .*\nlist\\[1\\] id=611 .*\nlist\\[2\\] id=613 .*"), noticeCard);

        // portal cards: open to all, or listing one of the user's suppliers
        assertTrue(host.run("open quo_inquirystats\nshow labels\nclose").contains("label count = 7"));
        assertTrue(host.run("open quo_bidbillstats\nshow labels\nclose").contains("label count = 7"));

        // only the home tab redraws the cards
        host.run("open quo_mainpage\ntab _submaintab_ othertab");
        // After a switch to another tab, the refresh-time key is still unset in the page cache.
        assertNull(host.runner.currentView().getPageCache().get("gridcontainer_refreshtime"));
        host.run("tab _submaintab_ appmiantab");
        // Only the home tab writes gridcontainer_refreshtime, which marks that the cards were
        // redrawn.
        assertNotNull(host.runner.currentView().getPageCache().get("gridcontainer_refreshtime"));

        // User 13 has no matching bills, so every count of both to-dos is zero.
        String none = host.run("close\nlogin 13\nopen quo_inquirytodo\nshow labels\nclose\nopen quo_bidbilltodo\nshow labels\nclose");
        assertTrue(none.contains("label num1 = 0\nlabel num2 = 0\nlabel num3 = 0\nclose quo_inquirytodo"), none);
        assertTrue(none.contains("label num1 = 0\nlabel num2 = 0\nlabel num3 = 0\nclose quo_bidbilltodo"), none);
        // An empty result must not show up as an exception or an error line.
        assertFalse(none.contains("exception") || none.contains("error"), none);
    }
}
