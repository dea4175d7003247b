/*
 * Configures the shared multi-currency form behaviour for this form: field tag 1, detail rows in
 * detail_entryentity, and the target currency read from the header curr1_id value.
 */
package kd.scm.quo.formplugin;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scm.common.parent.AbstractMultCurrencyPlugin;

/**
 * 询报价多币种
 */
public class QuoMultCurrencyPlugin extends AbstractMultCurrencyPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    protected String getPreTag() {
        return "1";
    }

    @Override
    protected String getEntryEntity() {
        return "detail_entryentity";
    }

    @Override
    protected long getTargetCurr() {
        // Read at each call, so the target currency follows whatever curr1 is currently set on the
        // header.
        return this.getModel().getDataEntity().getLong("curr1_id");
    }
}
