package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;

/** The to-do buckets: which inquiries and bid bills each count holds. */
class QuoBidbillTodoPluginTest {

    @Test
    void bucketsFollowTheSuppliersStatusAndTheDeadlines() {
        HostScript host = new HostScript("inquiry.json", "home.json");
        // JJ-012's enrolment closes at this very moment (the bid list then moves it to enrolment closed)
        TimeServiceHelper.setNow(Timestamp.valueOf("2026-12-10 10:00:00"));
        // Each count is clicked and its list closed before the next. The last close leaves the
        // to-do form.
        String bids = host.run("login 11\nopen quo_bidbilltodo\nclick num1\nclose\nclick num2\nclose\nclick num3\nclose\nclose");
        // to enrol: not yet enrolled (JJ-013 is), audited (not JJ-018)
        assertTrue(bids.contains("open list quo_bidbill filter=[(id in [600])]"), bids);
        // bidding / awarded: only where the user's supplier enrolled (not JJ-015), and not another supplier's (JJ-017)
        assertTrue(bids.contains("open list quo_bidbill filter=[(id in [603])]"), bids);
        assertTrue(bids.contains("open list quo_bidbill filter=[(id in [605])]"), bids);

        // inquiries: quoted and still open; opened unless declined (XJ-013); past the deadline in none (XJ-014)
        String inquiries = host.run("open quo_inquirytodo\nclick num2\nclose\nclick num3\nclose\nclose");
        // Each of the two clicked inquiry counts holds a single inquiry.
        assertTrue(inquiries.contains("open list quo_inquiry filter=[(id in [110])]"), inquiries);
        assertTrue(inquiries.contains("open list quo_inquiry filter=[(id in [111])]"), inquiries);
    }
}
