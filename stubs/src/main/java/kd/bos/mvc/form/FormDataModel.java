// Stand-in for the host platform's form data model: one DynamicObject of the form's entity; setValue fires propertyChanged.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;

public class FormDataModel extends AbstractFormDataModel {
    private final MainEntityType type;
    private final FormView view;
    protected DynamicObject data;
    private int initLevel;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** The entry whose grid last set its current row. */
    private String currentEntry;

    public FormDataModel(String entityId, FormView view) {
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        this.view = view;
    }

    /** New data with the defaults of the entity. */
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        currentEntry = null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored in this stub and the whole object comes back either way,
        // unlike the platform, where true also loads entry rows not yet loaded.
        return data;
    }

    /** The entry holding field key, or null for a header field. */
    public String entryOf(String key) {
        String name = key.endsWith("_id") && type.getProperty(key) == null ? key.substring(0, key.length() - 3) : key;
        if (type.getProperty(name) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() != type && e.getValue().getProperty(name) != null) {
                return e.getKey();
            }
        }
        throw new KDBizException("No field " + key + " in " + type.getName());
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        // a name the header and the current entry both hold (id) is read from the entry row
        if (entry == null && currentEntry != null && type.getAllEntities().get(currentEntry).getProperty(key) != null) {
            entry = currentEntry;
        }
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject rowObj = getEntryRowEntity(entry, row);
        return rowObj == null ? null : rowObj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(data, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            set(data, key, value, 0);
            return;
        }
        DynamicObject rowObj = getEntryRowEntity(entry, row);
        if (rowObj == null) {
            throw new KDBizException("No row " + row + " in " + entry);
        }
        set(rowObj, key, value, row);
    }

    private void set(DynamicObject obj, String key, Object value, int row) {
        DynamicObjectType objType = obj.getDataEntityType();
        DynamicProperty p = objType.getProperty(key) != null ? objType.getProperty(key)
                : objType.getProperty(key.substring(0, key.length() - 3));
        Object old = obj.get(p.getName());
        if (old instanceof DynamicObjectCollection) {
            DynamicObjectCollection copy = new DynamicObjectCollection(p.getItemType(), null);
            copy.addAll((DynamicObjectCollection) old);
            old = copy;
        }
        obj.set(key, value);
        Object now = obj.get(p.getName());
        if (initLevel == 0 && view != null && (p.getItemType() != null || !same(old, now))) {
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, obj, old, now)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType entryType = type.getAllEntities().get(entryKey);
        if (entryType == null || entryType == type) {
            throw new KDBizException("No entry " + entryKey + " in " + type.getName());
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
        currentEntry = entryKey;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        // Pure UI: no prompt to save changes when the runner closes a form.
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
