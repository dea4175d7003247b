/*
 * Checks bid-hall price edits against the bid bill's quotation trend. When a row's quoteprice or
 * the header becommitquo changes, propertyChanged reads taxtype, quotationtrend and islargebase
 * through getSouBidBillProValue, which uses the page cache first and otherwise loads quo_bidbill
 * by the bidBillId custom parameter. For each change it builds an array of my price, base price
 * and a marker, through dealQuotePriceInfo for rows or dealBecommitQuoteInfo for the total. It
 * then asks IQuoteToolService.validateQuoteTrend for a result code and hands that code to
 * dealValidateResult. dealValidateResult rolls the value back and shows a message for any code
 * other than 2, and tells row arrays (length 4) from total arrays (length 3) by their length.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.quo.service.IQuoteToolService;
import kd.scm.quo.service.QuoteToolServiceImp;

public class QuoBidHallTrendPlugin extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        IQuoteToolService service = getQuoteToolService();
        // Only these two fields trigger the trend check; the bill properties are read once per
        // event, before the loop over the change set.
        if ("quoteprice".equals(name) || "becommitquo".equals(name)) {
            // The order of names fixes the indexes read below: 0 is taxtype, 1 is quotationtrend,
            // 2 is islargebase.
            String[] resultInfo = getSouBidBillProValue(new String[]{"taxtype", "quotationtrend", "islargebase"});
            for (ChangeData changeData : changeSet) {
                BigDecimal[] result = null;
                String taxType = resultInfo[0];
                String quotationtrend = resultInfo[1];
                String islargebase = null;
                // The total path takes islargebase from the bid bill, while the row path takes it
                // from the row's currislarge value.
                if ("becommitquo".equals(name)) {
                    islargebase = resultInfo[2];
                    result = dealBecommitQuoteInfo(changeData, name, islargebase);
                    // Null means the total change was already rolled back with a message, or needs
                    // no check, so this change is skipped.
                    if (result == null) {
                        continue;
                    }
                } else {
                    // String.valueOf turns a null cell into the text "null", not into null.
                    islargebase = String.valueOf(this.getModel().getValue("currislarge", changeData.getRowIndex()));
                    result = dealQuotePriceInfo(taxType, changeData);
                }
                // validateQuoteTrend receives the new value, my current price and the base price,
                // in that order.
                BigDecimal[] prices = {(BigDecimal) changeData.getNewValue(), result[0], result[1]};
                int vResult = service.validateQuoteTrend(prices, quotationtrend, islargebase);
                if (result.length >= 3) {
                    BigDecimal marker = result[2];
                    // A marker of one means no own price existed yet and the base price stood in
                    // for it; a code of 1 is then raised to 2, which dealValidateResult leaves
                    // untouched.
                    if (marker != null && marker.compareTo(BigDecimal.ONE) == 0) {
                        if (vResult == 1) {
                            vResult = 2;
                        }
                    }
                }
                dealValidateResult(vResult, result, changeData, quotationtrend);
            }
            // The total rollback is written straight to the data entity, so the field is refreshed
            // once after all changes are handled.
            if ("becommitquo".equals(name)) {
                getView().updateView("becommitquo");
            }
        }
    }

    /**
     * myamt is my current total and sumtaxamount the base; the checks below run only when myamt is
     * null or not above zero, and result[2] stays null otherwise. Example: myamt 0, base 100, new
     * 120, islargebase "false" gives a rollback with an error and null. New 90 with old 100
     * returns null with no check. New 110 with old 100 returns [100, 100, 1].
     */
    private BigDecimal[] dealBecommitQuoteInfo(ChangeData changeData, String name, String islargebase) {
        BigDecimal currMyPrice = (BigDecimal) this.getModel().getValue("myamt");
        BigDecimal basePrice = this.getModel().getDataEntity().getBigDecimal("sumtaxamount");
        BigDecimal[] result = new BigDecimal[3];
        if (currMyPrice == null || currMyPrice.compareTo(BigDecimal.ZERO) <= 0) {
            currMyPrice = basePrice;
            result[2] = BigDecimal.ONE;
            if (changeData.getNewValue() != null && ((BigDecimal) changeData.getNewValue()).compareTo(currMyPrice) > 0
                    && StringUtils.equals(islargebase, "false")) {
                getModel().setValue(name, changeData.getOldValue());
                this.getView().showErrorNotification(
                        ResManager.loadKDString("您的报价高于基准报价。", "QuoBidHallTrendPlugin_1", "scm-quo-formplugin"));
                return null;
            }
            // 新值不高于旧值时不再校验
            if (!((changeData.getNewValue() == null || changeData.getOldValue() == null)
                    || ((BigDecimal) changeData.getOldValue()).compareTo((BigDecimal) changeData.getNewValue()) < 0)) {
                return null;
            }
        }
        result[0] = currMyPrice;
        result[1] = basePrice;
        return result;
    }

    /**
     * 行上报价或者含税单价
     */
    protected BigDecimal[] dealQuotePriceInfo(String taxType, ChangeData changeData) {
        // Returns [my price or base, base, marker, null]; the unused fourth slot makes the length
        // 4 that marks a row result. The base is currprice for the TAXSEXPRICE_EXTAX tax type and
        // currtaxprice otherwise. Only a null or exactly zero currmyprice is replaced by the base
        // and sets the marker to one.
        int rowIndex = changeData.getRowIndex();
        BigDecimal currMyPrice = (BigDecimal) this.getModel().getValue("currmyprice", rowIndex);
        BigDecimal basePrice = null;
        BigDecimal[] result = new BigDecimal[4];
        result[2] = BigDecimal.ZERO;
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            basePrice = (BigDecimal) this.getModel().getValue("currprice", rowIndex);
        } else {
            basePrice = (BigDecimal) this.getModel().getValue("currtaxprice", rowIndex);
        }
        if (currMyPrice == null || currMyPrice.compareTo(BigDecimal.ZERO) == 0) {
            currMyPrice = basePrice;
            result[2] = BigDecimal.ONE;
        }
        result[0] = currMyPrice;
        result[1] = basePrice;
        return result;
    }

    /**
     * 总报价
     */
    protected BigDecimal[] dealBecommitQuoteInfo(ChangeData changeData, String name) {
        // Fixes islargebase to "false", so when there is no own amount a total above the base is
        // always rolled back.
        return dealBecommitQuoteInfo(changeData, name, "false");
    }

    /**
     * 处理校验结果
     */
    protected void dealValidateResult(int vResult, BigDecimal[] priceInfos, ChangeData changeData, String quotationtrend) {
        // Code 2 passes with no change; every other code restores a value and shows a message.
        if (2 != vResult) {
            // A length other than 4 comes from the total path, whose old value is written to
            // becommitquo between beginInit and endInit rather than through setValue.
            if (priceInfos.length != 4) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                dataEntity.beginInit();
                dataEntity.set("becommitquo", changeData.getOldValue());
                dataEntity.endInit();
            } else {
                // With no previous own price, the row is reset to the base price, which
                // dealQuotePriceInfo put in slot 0, instead of the old value.
                if (priceInfos[2].compareTo(BigDecimal.ONE) == 0) {
                    this.getModel().setValue("quoteprice", priceInfos[0], changeData.getRowIndex());
                } else {
                    this.getModel().setValue("quoteprice", changeData.getOldValue(), changeData.getRowIndex());
                }
            }
            // Codes 3 and 4 have their own messages; any other failing code picks a message by
            // quotationtrend, "2" meaning not higher than the last round and anything else not
            // lower.
            if (3 == vResult) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("您的报价高于基准报价。", "QuoBidHallTrendPlugin_1", "scm-quo-formplugin"));
            } else if (4 == vResult) {
                this.getView().showErrorNotification(ResManager.loadKDString("报价高于9999999999999无法提交。",
                        "QuoBidHallTrendPlugin_4", "scm-quo-formplugin"));
            } else {
                if ("2".equals(quotationtrend)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您的报价不能高于上一轮报价，请您重新报价。",
                            "QuoBidHallTrendPlugin_2", "scm-quo-formplugin"));

                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("报价不能低于上一轮报价，请重新报价。",
                            "QuoBidHallTrendPlugin_3", "scm-quo-formplugin"));
                }
            }
        }
    }

    protected IQuoteToolService getQuoteToolService() {
        return new QuoteToolServiceImp();
    }

    /**
     * 获取竞价单参数值
     */
    protected String[] getSouBidBillProValue(String[] properties) {
        // Only properties[0] is looked up in the cache; if it is there, every property is read
        // from the cache. Otherwise the bill is loaded and results are filled in the order of the
        // properties the bill type has, so a missing property shifts later ones down and leaves
        // trailing nulls. Example: with quotationtrend absent, islargebase lands at index 1. With
        // no bidBillId every slot stays null.
        String[] result = new String[properties.length];
        //缓存中取成员变量
        String value = this.getView().getPageCache().get(properties[0]);
        int i = 0;
        if (StringUtils.isBlank(value)) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> param = parameter.getCustomParams();
            Object bidBillIdObj = param.get("bidBillId");
            if (bidBillIdObj != null) {
                // A non-numeric bidBillId makes Long.parseLong throw NumberFormatException.
                long bidBillIdLong = Long.parseLong(bidBillIdObj.toString());
                DynamicObject bidBill = BusinessDataServiceHelper.loadSingle("quo_bidbill", StringUtils.join(properties, ","),
                        new QFilter[]{new QFilter("id", "=", bidBillIdLong)});
                for (String property : properties) {
                    if (bidBill != null && bidBill.getDynamicObjectType().getProperties().containsKey(property)) {
                        // Each loaded value is cached under its property name, so later changes on
                        // this page skip the load.
                        this.getView().getPageCache().put(property, bidBill.getString(property));
                        result[i] = bidBill.getString(property);
                        i++;
                    }
                }
            }
        } else {
            for (String property : properties) {
                result[i] = this.getView().getPageCache().get(property);
                i++;
            }
        }
        return result;
    }
}
