// Replacement for the shared SCM library's kd.scm.common.service.ExcelDataEntityServiceImp: export sheet from the grid columns of an entry.
package kd.scm.common.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.form.ControlAp;
import kd.scm.common.util.excel.ExcelDataEntity;

/**
 * The grid columns of an entry are its row number {@code seq} and its fields, in the order of the
 * entry's metadata, each as a {@link ControlAp} keyed by the field with its display name.
 */
public class ExcelDataEntityServiceImp implements IExcelDataEntityService {

    @Override
    public ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows,
            Function<List<ControlAp<?>>, ?> columnHandler) {
        List<ControlAp<?>> columns = getGridColumns(rows.getDynamicObjectType());
        columnHandler.apply(columns);

        ExcelDataEntity excelData = new ExcelDataEntity();
        // The titles are the column names as the handler left them; no "${key}" marker is added.
        excelData.setAddColumnKeyToHeader(false);
        List<String> keys = new ArrayList<String>(columns.size());
        List<String> titles = new ArrayList<String>(columns.size());
        for (ControlAp<?> column : columns) {
            keys.add(column.getKey());
            titles.add(column.getName().getLocaleValue());
        }
        excelData.setColumnKeyList(keys);
        excelData.setExcelHeader(titles);
        List<List<Object>> values = new ArrayList<List<Object>>(rows.size());
        for (DynamicObject row : rows) {
            List<Object> rowValues = new ArrayList<Object>(keys.size());
            for (String key : keys) {
                rowValues.add(cellText(row.get(key)));
            }
            values.add(rowValues);
        }
        excelData.setRows(values);
        return excelData;
    }

    private List<ControlAp<?>> getGridColumns(DynamicObjectType rowType) {
        List<ControlAp<?>> columns = new ArrayList<ControlAp<?>>();
        columns.add(column("seq", new LocaleString(ResManager.loadKDString("序号", "ExcelDataEntityServiceImp_0",
                "scm-quo-formplugin"))));
        for (IDataEntityProperty prop : rowType.getProperties()) {
            String key = prop.getName();
            if ("id".equals(key) || "seq".equals(key) || prop instanceof EntryProp) {
                continue;
            }
            columns.add(column(key, prop.getDisplayName()));
        }
        return columns;
    }

    private ControlAp<?> column(String key, LocaleString name) {
        return new ControlAp<Object>(key, name == null ? new LocaleString(key) : name);
    }

    /** Text of a value as a user reads it: base data by name, numbers without trailing zeros. */
    private Object cellText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
