package kd.scm.quo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.store.Store;
import kd.scm.quo.HostScript;

/** The checks before the bid hall (verifyJoinBidHall), each refusal and their order, from the bid bill list. */
class QuoBidBillUtilTest {

    private static String hall(HostScript host, long billId) {
        // The refusal message is the last line printed by the bidhall operation.
        String[] lines = host.run("select " + billId + "\nop bidhall").split("\n");
        return lines[lines.length - 1];
    }

    @Test
    void refusesTheHallInTheOrderOfItsChecks() {
        HostScript host = new HostScript("bidbill.json");
        // Time is fixed before login so every check compares against the same instant.
        TimeServiceHelper.setNow(Timestamp.valueOf("2026-06-01 10:00:00"));
        host.run("login 12\nlist quo_bidbill");
        // 504: not enrolled. 502: enrolled but refused at qualification. 503: qualified but no
        // deposit.
        assertEquals("message: 您尚未报名参与该项目的竞价，请到“竞价查询”中进行报名。", hall(host, 504));
        assertEquals("message: 资审未通过无法进入竞价大厅。", hall(host, 502));
        assertEquals("message: 很遗憾，未缴纳保证金无法进入竞价大厅。", hall(host, 503));
        // enrolled in 506 (no examination, no deposit) while enrolment is still open
        host.run("select 506\nop enroll\nop confirm");
        assertEquals("message: 项目状态为报名中，报名截止或已资审的无法进入竞价大厅。", hall(host, 506));

        // permission only on another org: refused before the qualification, after the enrolment
        Store.get().loadDataFile(new ByteArrayInputStream(
                "{\"perm_userorg\": [{\"id\": 1, \"user\": 12, \"org\": 2}]}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("message: 无“请选择竞价项目”的“查询”权限，请联系管理员。", hall(host, 502));
        assertEquals("message: 您尚未报名参与该项目的竞价，请到“竞价查询”中进行报名。", hall(host, 504));
    }
}
