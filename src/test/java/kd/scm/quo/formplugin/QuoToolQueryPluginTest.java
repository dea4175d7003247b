package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scm.quo.HostScript;

/** The query dialog of the batch quote tool reloads the tool with the matching inquiries. */
class QuoToolQueryPluginTest {

    @Test
    void reloadsTheToolWithOnlyTheMatchingInquiries() {
        // The tool is opened without an inquiry, so its tree is built only from the query result.
        HostScript host = QuoToolBatchPluginTest.tool(null);
        // the purchasing org F7 offers only the orgs the user may see
        String shown = host.run("op quoquery\nf7 purorg");
        assertTrue(shown.contains("open quo_quotequery\nf7 purorg: 华东采购中心(1)"), shown);
        assertFalse(shown.contains("华南"), shown);

        shown = host.run("set material 2\nop bar_query\nshow treeviewap\nshow detail_entryentity");
        // The dialog closes and returns its filter values, and the tool reloads with them.
        assertTrue(shown.contains("close quo_quotequery return={") && shown.contains("material=2"), shown);
        // Both inquiries hold material 2. The first node takes focus.
        assertTrue(shown.contains("node XJ-101 XJ-101 parent=0 (focus)\ntreeviewap node XJ-102 XJ-102 parent=0\n"), shown);
        // only the lines of that material
        assertTrue(shown.contains("detail_entryentity: 2 rows") && !shown.contains("entryid=5001"), shown);

        shown = host.run("op quoquery\nset inquiryno XJ-102\nop bar_query\nshow treeviewap");
        assertTrue(shown.contains("node XJ-102 XJ-102 parent=0 (focus)") && !shown.contains("XJ-101"), shown);

        // an end date before the inquiries close leaves none
        shown = host.run("op quoquery\nset enddate 2099-06-30\nop bar_query\nshow treeviewap");
        assertTrue(shown.contains("tip: 未查到相关数据。") && !shown.contains("node XJ-"), shown);
    }
}
