// Replacement for the shared SCM library's kd.scm.common.parent.AbstractMultCurrencyPlugin: sets a row's exchange rate when its quote currency changes.
package kd.scm.common.parent;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.ExchangeHelper;

/**
 * Multi-currency quoting: when the quote currency {@code quotecurr} of a row of {@link #getEntryEntity()}
 * changes, the row's {@code exrate} becomes the rate from that currency to the settlement currency
 * {@link #getTargetCurr()}, read from the exchange table of the company of the header organisation
 * {@code org<tag>} (tag = {@link #getPreTag()}); 1 when both currencies are the same.
 */
public abstract class AbstractMultCurrencyPlugin extends AbstractFormPlugin {

    /** Suffix of the header fields copied from the source bill, e.g. "1" for {@code org1}. */
    protected abstract String getPreTag();

    /** The entry whose rows carry {@code quotecurr} and {@code exrate}. */
    protected abstract String getEntryEntity();

    /** Id of the settlement currency. */
    protected abstract long getTargetCurr();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!"quotecurr".equals(e.getProperty().getName())) {
            return;
        }
        IDataModel model = this.getModel();
        for (ChangeData changeData : e.getChangeSet()) {
            int row = changeData.getRowIndex();
            DynamicObject quoteCurr = model.getEntryRowEntity(getEntryEntity(), row).getDynamicObject("quotecurr");
            if (quoteCurr == null) {
                continue;
            }
            model.setValue("exrate", getRate(Long.valueOf(quoteCurr.getPkValue().toString())), row);
        }
    }

    private BigDecimal getRate(long quoteCurrId) {
        long targetCurrId = getTargetCurr();
        if (quoteCurrId == targetCurrId) {
            return BigDecimal.ONE;
        }
        long orgId = this.getModel().getDataEntity().getLong("org" + getPreTag() + "_id");
        // The exchange table belongs to the organisation's company; an organisation without one is used as is.
        long companyId = orgId;
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId);
        if (company.get("id") != null) {
            companyId = Long.parseLong(company.get("id").toString());
        }
        BigDecimal rate = ExchangeHelper.getExChangeRateByOrg(targetCurrId, quoteCurrId, companyId);
        if (rate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到报价币别到结算币别的汇率，汇率按1处理。",
                    "AbstractMultCurrencyPlugin_0", "scm-quo-formplugin"));
            return BigDecimal.ONE;
        }
        return rate;
    }
}
