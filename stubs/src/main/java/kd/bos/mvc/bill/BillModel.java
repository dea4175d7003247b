// Stand-in for the host platform's kd.bos.mvc.bill.BillModel: the data model of a bill form, loaded from the store by primary key.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel extends FormDataModel {

    public BillModel(String entityId, FormView view) {
        super(entityId, view);
    }

    public Object getPKValue() {
        return data == null ? null : data.getPkValue();
    }

    /** Loads the stored bill with this primary key (header, entries and references). */
    public void load(Object pk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, getDataEntityType().getName(), null);
        if (bill == null) {
            throw new KDBizException("No " + getDataEntityType().getName() + " with id " + pk);
        }
        setDataEntity(bill);
    }
}
