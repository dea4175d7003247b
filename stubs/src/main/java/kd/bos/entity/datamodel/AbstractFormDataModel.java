// Stand-in for the host platform's kd.bos.entity.datamodel.AbstractFormDataModel: base of the form data models.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }
}
