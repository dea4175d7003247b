// Stand-in for the host platform's kd.bos.impt.SheetHandler: receives the rows of a read Excel sheet.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** One sheet row: 0-based row number and cell texts by 0-based column. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
