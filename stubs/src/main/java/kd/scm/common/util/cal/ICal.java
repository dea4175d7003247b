// Replacement for the shared SCM library's kd.scm.common.util.cal.ICal: recalculation of the focused entry row after a field change.
package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Recalculates the current (focused) row of an entry after one of its fields changed.
 */
public interface ICal {

    /**
     * @param model        the form's data model
     * @param entryKey     the entry whose focused row is recalculated
     * @param propertyName the field that changed; fields the calculation does not use are ignored
     */
    void proChanged(IDataModel model, String entryKey, String propertyName);
}
