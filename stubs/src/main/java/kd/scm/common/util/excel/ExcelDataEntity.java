// Replacement for the shared SCM library's kd.scm.common.util.excel.ExcelDataEntity: what an exported sheet holds (columns, header, comments, rows).
package kd.scm.common.util.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of one exported sheet: the column keys, their header titles, the header comments by
 * column key, the indexes of required columns (coloured in the header), the data rows (one value per
 * column) and the file name.
 */
public class ExcelDataEntity {

    private List<String> columnKeyList = new ArrayList<String>();
    private List<String> excelHeader = new ArrayList<String>();
    private boolean addColumnKeyToHeader = true;
    private Map<String, String> commentMap = new HashMap<String, String>();
    private List<Integer> mustInputIndexList = new ArrayList<Integer>();
    private List<List<Object>> rows = new ArrayList<List<Object>>();
    private String fileName;

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    /** When true, each header title ends with "${columnKey}", which the import reads back. */
    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    public void setAddColumnKeyToHeader(boolean addColumnKeyToHeader) {
        this.addColumnKeyToHeader = addColumnKeyToHeader;
    }

    public List<String> getExcelHeader() {
        return excelHeader;
    }

    public void setExcelHeader(List<String> excelHeader) {
        this.excelHeader = excelHeader;
    }

    public Map<String, String> getCommentMap() {
        return commentMap;
    }

    public void setCommentMap(Map<String, String> commentMap) {
        this.commentMap = commentMap;
    }

    public List<Integer> getMustInputIndexList() {
        return mustInputIndexList;
    }

    public void setMustInputIndexList(List<Integer> mustInputIndexList) {
        this.mustInputIndexList = mustInputIndexList;
    }

    public List<List<Object>> getRows() {
        return rows;
    }

    public void setRows(List<List<Object>> rows) {
        this.rows = rows;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
