// Replacement for the shared SCM library's kd.scm.common.datahandle.AbstractBillImportEdit: export of one bill entry to .xlsx and import of the edited sheet.
package kd.scm.common.datahandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;

/**
 * Excel export and import of the entry {@link #getEntryKey()} of a bill.
 * <p>
 * Export (operation {@value #EXPORT_KEY}): {@link #setColumn}, {@link #setExcelHeader},
 * {@link #addComment}, then {@link #getRowVal} for each row and column; the sheet is downloaded.
 * <p>
 * Import (file uploaded on toolbar {@value #TOOLBAR} with callback key {@value #IMPORT_KEY}): the header
 * cells are mapped back to columns by their "${key}" marker, the entry rows are grouped by the unique
 * columns ({@link #groupEntryData}), and each sheet row updates the matching entry row with the values
 * {@link #getVal} returns. A sheet row without a matching entry row or with an error is reported and
 * changes nothing. {@link #afterImport()} runs at the end.
 */
public abstract class AbstractBillImportEdit extends AbstractBillPlugIn implements UploadListener {

    /** Operation key that exports the entry. */
    private static final String EXPORT_KEY = "exportentry";
    /** Upload callback key that imports the entry. */
    private static final String IMPORT_KEY = "importentry";
    /** The toolbar that carries the upload. */
    private static final String TOOLBAR = "tbmain";

    private static final Pattern KEY_MARK = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final String GROUP_SEPARATOR = "|";

    /** Column key of a base-data column of the entry → the key of its base-data entity. */
    protected Map<String, Object> bdProMap = new HashMap<String, Object>();
    /**
     * Column key of an assistant-data column → {"assistant_type": "0" (the stand-in's assistant data
     * has no groups), "assistant_key": entity key}.
     */
    protected Map<String, Object> assistantProMap = new HashMap<String, Object>();

    private List<String> uniqueColumnList;

    /** The entry that is exported and imported. */
    public abstract String getEntryKey();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl(TOOLBAR);
        toolbar.addUploadListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (EXPORT_KEY.equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            exportEntry();
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        if (IMPORT_KEY.equals(evt.getCallbackKey())) {
            importEntry(String.valueOf(evt.getUrls()[0]));
        }
    }

    // ------------------------------------------------------------------ export

    protected void exportEntry() {
        initProMaps();
        ExcelDataEntity excelData = new ExcelDataEntity();
        excelData.setFileName(this.getView().getFormId() + "_" + getEntryKey() + ".xlsx");
        setColumn(excelData);
        try {
            setExcelHeader(excelData, this.getModel());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> commentMap = new HashMap<String, String>();
        addComment(commentMap);
        excelData.setCommentMap(commentMap);
        List<List<Object>> rows = new ArrayList<List<Object>>();
        DynamicObjectCollection entry = this.getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < entry.size(); i++) {
            List<Object> values = new ArrayList<Object>();
            for (String column : excelData.getColumnKeyList()) {
                values.add(getRowVal(entry.get(i), column, i));
            }
            rows.add(values);
        }
        excelData.setRows(rows);
        ExcelUtil.exportExcel(this.getView(), excelData);
    }

    /** The exported columns: the fields of the entry (no id, row number or nested entry). */
    protected void setColumn(ExcelDataEntity excelData) {
        List<String> columns = new ArrayList<String>();
        for (IDataEntityProperty prop : getEntryProperties()) {
            String key = prop.getName();
            if (!"id".equals(key) && !"seq".equals(key) && !(prop instanceof EntryProp)) {
                columns.add(key);
            }
        }
        excelData.setColumnKeyList(columns);
    }

    /** Header titles, one per column, each followed by "${key}" when the sheet asks for it. */
    protected abstract void setExcelHeader(ExcelDataEntity excelData, IDataModel model) throws IOException;

    /** Marks the header cells at these column indexes as required. */
    protected void setColumnTitleColor(ExcelDataEntity excelData, List<Integer> mustInputIndexList) {
        excelData.setMustInputIndexList(mustInputIndexList);
    }

    /** Header comments by column key: how to type dates and yes/no values. */
    protected void addComment(Map<String, String> commentMap) {
        for (IDataEntityProperty prop : getEntryProperties()) {
            if (prop instanceof DateProp) {
                commentMap.put(prop.getName(), ResManager.loadKDString("日期格式：yyyy-MM-dd", "AbstractBillImportEdit_0",
                        "scm-quo-formplugin"));
            } else if (prop instanceof BooleanProp) {
                commentMap.put(prop.getName(), ResManager.loadKDString("请填写是或否", "AbstractBillImportEdit_1",
                        "scm-quo-formplugin"));
            }
        }
    }

    /** The exported value of one cell. */
    public abstract Object getRowVal(DynamicObject col, String column, int index);

    // ------------------------------------------------------------------ import

    protected void importEntry(String url) {
        initProMaps();
        uniqueColumnList = null;
        List<Map<Integer, String>> sheet = readSheet(url);
        if (sheet.size() < 2) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("引入文件中没有数据。", "AbstractBillImportEdit_2", "scm-quo-formplugin"));
            return;
        }
        Map<Integer, String> columnByIndex = new LinkedHashMap<Integer, String>();
        for (Map.Entry<Integer, String> title : sheet.get(0).entrySet()) {
            Matcher matcher = KEY_MARK.matcher(title.getValue());
            if (matcher.find()) {
                columnByIndex.put(title.getKey(), matcher.group(1));
            }
        }
        if (columnByIndex.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("引入文件的表头没有字段标识，请使用引出的文件。",
                    "AbstractBillImportEdit_3", "scm-quo-formplugin"));
            return;
        }

        Map<String, DynamicObject> rowByGroup = new HashMap<String, DynamicObject>();
        Map<String, Integer> indexByGroup = new HashMap<String, Integer>();
        groupEntryData(rowByGroup, indexByGroup);
        List<String> uniqueColumns = getUniqueColumnList();
        IDataModel model = this.getModel();
        StringBuilder errors = new StringBuilder();
        int updated = 0;
        for (int r = 1; r < sheet.size(); r++) {
            Map<Integer, String> cells = sheet.get(r);
            Integer index = findRowIndex(cells, columnByIndex, uniqueColumns, indexByGroup);
            if (index == null) {
                errors.append(MessageFormat.format(ResManager.loadKDString("第{0}行：没有对应的分录行，未引入。",
                        "AbstractBillImportEdit_4", "scm-quo-formplugin"), r + 1)).append('\n');
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            StringBuilder rowMsg = new StringBuilder();
            for (Map.Entry<Integer, String> column : columnByIndex.entrySet()) {
                if (uniqueColumns.contains(column.getValue())) {
                    continue;
                }
                String text = cells.get(column.getKey());
                StringBuilder msg = new StringBuilder();
                Object value = getVal(column.getValue(), index, text == null ? "" : text, msg);
                if (msg.length() > 0) {
                    rowMsg.append(msg);
                } else if (value != null) {
                    values.put(column.getValue(), value);
                }
            }
            if (rowMsg.length() > 0) {
                errors.append(MessageFormat.format(ResManager.loadKDString("第{0}行：", "AbstractBillImportEdit_5",
                        "scm-quo-formplugin"), r + 1)).append(rowMsg);
                continue;
            }
            for (Map.Entry<String, Object> value : values.entrySet()) {
                model.setValue(value.getKey(), value.getValue(), index);
            }
            updated++;
        }
        afterImport();
        if (errors.length() > 0) {
            this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("引入了{0}行，以下数据未引入：",
                    "AbstractBillImportEdit_6", "scm-quo-formplugin"), updated) + "\n" + errors);
        } else {
            this.getView().showSuccessNotification(MessageFormat.format(
                    ResManager.loadKDString("引入成功，共{0}行。", "AbstractBillImportEdit_7", "scm-quo-formplugin"), updated));
        }
    }

    /** The entry row whose group value over the unique columns the sheet row's cells give, or null. */
    private Integer findRowIndex(Map<Integer, String> cells, Map<Integer, String> columnByIndex,
            List<String> uniqueColumns, Map<String, Integer> indexByGroup) {
        List<String> parts = new ArrayList<String>();
        for (String unique : uniqueColumns) {
            String text = null;
            for (Map.Entry<Integer, String> column : columnByIndex.entrySet()) {
                if (unique.equals(column.getValue())) {
                    text = cells.get(column.getKey());
                }
            }
            parts.add(text == null ? "" : text.trim());
        }
        return indexByGroup.get(String.join(GROUP_SEPARATOR, parts));
    }

    /** Cell text to field value, errors appended to msg. Null means "do not set". */
    protected abstract Object getVal(String column, int index, Object val, StringBuilder msg);

    /** Runs once after all sheet rows were applied. */
    protected void afterImport() {
        this.getView().updateView(getEntryKey());
    }

    /** The importable entry rows by their group value over the unique columns, and their row indexes. */
    protected abstract void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap,
            Map<String, Integer> columnIndexMap);

    /** The columns that identify a row, as built by {@link #addUniqueColumn}. */
    protected List<String> getUniqueColumnList() {
        if (uniqueColumnList == null) {
            List<String> list = new ArrayList<String>();
            addUniqueColumn(list);
            uniqueColumnList = list;
        }
        return uniqueColumnList;
    }

    /** Adds the columns that identify a row; the base has none. */
    protected void addUniqueColumn(List<String> uniqueColumnList) {
    }

    /** The group value of a row over several columns, as the sheet cells of those columns read. */
    protected String getGroupVal(DynamicObject col, List<String> uniqueColumnList) {
        List<String> parts = new ArrayList<String>(uniqueColumnList.size());
        for (String column : uniqueColumnList) {
            parts.add(getGroupVal(col, column));
        }
        return String.join(GROUP_SEPARATOR, parts);
    }

    /** The text of one column of a row. */
    protected String getGroupVal(DynamicObject col, String pro) {
        Object value = col.get(pro);
        return value == null ? "" : String.valueOf(value);
    }

    // ------------------------------------------------------------------ base data and metadata

    /** Id of the {@code bdKey} record whose {@link #getBdPro} value is the cell text, 0 when there is none. */
    protected Object getBdVal(String column, String bdKey, Object val) {
        return findBdId(bdKey, val);
    }

    /** Id of the assistant data whose {@link #getBdPro} value is the cell text, 0 when there is none. */
    protected Object getAssistantBdVal(String column, String assistantKey, long assistantType, Object val) {
        return findBdId(assistantKey, val);
    }

    private Object findBdId(String entityKey, Object val) {
        QFilter filter = new QFilter(shownField(entityKey), "=", String.valueOf(val).trim());
        DynamicObject found = QueryServiceHelper.queryOne(entityKey, "id", new QFilter[] { filter });
        return found == null ? Long.valueOf(0L) : found.get("id");
    }

    /** The property shown for a base-data column: its number when the entity has one, else its name. */
    protected String getBdPro(String column) {
        return shownField(getBdEntity(column));
    }

    /** The property of a column: an entry field, or else a field of the bill. */
    protected IDataEntityProperty findPro(String column) {
        DataEntityPropertyCollection props = getEntryProperties();
        if (props.containsKey(column)) {
            return props.get(column);
        }
        return this.getModel().getDataEntityType().findProperty(column);
    }

    /** The currency of an entry row (its first currency field with a value), else the bill's; null if none. */
    protected DynamicObject getCurrency(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject currency = firstCurrency(model.getEntryRowEntity(getEntryKey(), rowIndex), getEntryProperties());
        if (currency != null) {
            return currency;
        }
        DynamicObject bill = model.getDataEntity();
        return firstCurrency(bill, bill.getDataEntityType().getProperties());
    }

    private DynamicObject firstCurrency(DynamicObject obj, DataEntityPropertyCollection props) {
        for (IDataEntityProperty prop : props) {
            if (prop instanceof BasedataProp && "bd_currency".equals(((BasedataProp) prop).getBaseEntityId())) {
                DynamicObject currency = obj.getDynamicObject(prop.getName());
                if (currency != null) {
                    return currency;
                }
            }
        }
        return null;
    }

    private void initProMaps() {
        bdProMap.clear();
        assistantProMap.clear();
        for (IDataEntityProperty prop : getEntryProperties()) {
            if (prop instanceof AssistantProp) {
                Map<String, String> assistant = new HashMap<String, String>(2);
                assistant.put("assistant_type", "0");
                assistant.put("assistant_key", ((AssistantProp) prop).getBaseEntityId());
                assistantProMap.put(prop.getName(), assistant);
            } else if (prop instanceof BasedataProp) {
                bdProMap.put(prop.getName(), ((BasedataProp) prop).getBaseEntityId());
            }
        }
    }

    private String getBdEntity(String column) {
        Object entityKey = bdProMap.get(column);
        if (entityKey == null) {
            entityKey = ((Map<?, ?>) assistantProMap.get(column)).get("assistant_key");
        }
        return entityKey.toString();
    }

    private DataEntityPropertyCollection getEntryProperties() {
        return this.getModel().getEntryEntity(getEntryKey()).getDynamicObjectType().getProperties();
    }

    private static String shownField(String entityKey) {
        return EntityMetadataCache.getDataEntityType(entityKey).getProperties().containsKey("number") ? "number" : "name";
    }

    /** The first sheet of the uploaded file, row by row, each cell as the text it shows. */
    private List<Map<Integer, String>> readSheet(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileServiceFactory.getAttachmentFileService().download(url, out, "httpclient");
        List<Map<Integer, String>> rows = new ArrayList<Map<Integer, String>>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = new ByteArrayInputStream(out.toByteArray());
                Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Map<Integer, String> cells = new LinkedHashMap<Integer, String>();
                Row row = sheet.getRow(r);
                if (row != null) {
                    for (Cell cell : row) {
                        cells.put(cell.getColumnIndex(), formatter.formatCellValue(cell));
                    }
                }
                rows.add(cells);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }
}
