/*
 * Collects every row an ExcelReader parses into a map from row number to that row's column-indexed
 * cell values, which the import plugin reads through getRows.
 */
package kd.scm.quo.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.impt.SheetHandler;

class QuoToolBatchDataSheetHandler extends SheetHandler {
	private Map<Integer, Map<Integer, String>> rows = new HashMap<>();
	
	/**
	 * @return the rows
	 */
	public Map<Integer, Map<Integer, String>> getRows() {
		return rows;
	}



	/**
	 * @param rows the rows to set
	 */
	public void setRows(Map<Integer, Map<Integer, String>> rows) {
		this.rows = rows;
	}
	
	public QuoToolBatchDataSheetHandler() {
		// Default Constructor
	}
	
	@Override
	public void handleRow(ParsedRow row) {
		// A repeated row number overwrites the earlier entry.
		rows.put(row.getRowNum(), row.getData());
	}

}
