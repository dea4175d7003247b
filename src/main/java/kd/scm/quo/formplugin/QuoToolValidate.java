/*
 * Checks the quote entry rows before they are submitted and builds a single message listing the
 * problems it finds. validateQuoteInfo reads the supcurrtype header field chosen by fieldSuffix
 * from the model, then checks each row's price, tax price, currency and quantity according to that
 * setting and the row's taxtype. Each problem ends with "；". A row that has problems adds one line
 * beginning with its 1-based row title, and its final "；" is swapped for a newline. When no row
 * has a problem the result is an empty string, so callers can test for emptiness.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;

public class QuoToolValidate {

    /**
     * fieldSuffix picks the header field, e.g. a suffix of "_a" reads "supcurrtype_a"; rowCount
     * starts at 1 to match the row numbers users see.
     */
    public static String validateQuoteInfo(DynamicObjectCollection collection, IDataModel model, String fieldSuffix) {
        int rowCount = 1;
        DataEntityPropertyCollection properties = collection.getDynamicObjectType().getProperties();
        StringBuilder content = new StringBuilder(ResManager.loadKDString("我要报价页签：", "QuoToolBatchPlugin_6",
                "scm-quo-formplugin"));
        // This snapshot of the prefix alone is compared at the end to detect that no row added
        // anything.
        String original = content.toString();
        StringBuilder contentRow = new StringBuilder();
        for (DynamicObject dynamicObject : collection) {
            // One buffer is reused for every row, so it is cleared before each row's title is
            // written.
            contentRow.setLength(0);
            String headTitle = MessageFormat.format(ResManager.loadKDString("第{0}行", "QuoToolBatchPlugin_7",
                    "scm-quo-formplugin"), rowCount);
            contentRow.append(headTitle);
            // String.valueOf turns a missing value into "null", which is not "1", so an empty
            // setting still triggers the price checks.
            String supcurrtype = String.valueOf(model.getValue("supcurrtype" + fieldSuffix));
            if(!"1".equals(supcurrtype)) {
                DynamicProperty priceProp = (DynamicProperty)properties.get("price");
                DynamicProperty taxPriceProp = (DynamicProperty)properties.get("taxprice");
                // Both untaxed and taxed prices must be present and above zero here; a zero or
                // negative value is reported the same way as a missing one.
                QuoToolValidate.validateMoney(dynamicObject, priceProp, contentRow);
                QuoToolValidate.validateMoney(dynamicObject, taxPriceProp, contentRow);
            }
            DynamicProperty quoteCurrPro = (DynamicProperty) properties.get("quotecurr");
            Object curr = quoteCurrPro.getValue(dynamicObject);
            // Setting "2" reports a missing currency with its own message about the supplier's
            // payment currency; every other setting uses the generic "is empty" message.
            if("2".equals(supcurrtype)) {
                if (curr == null) {
                    contentRow.append(ResManager.loadKDString("当前供应商付款币别没有定义，请与采购商联系，确定发票付款币别；", "QuoToolBatchPlugin_9", "scm-quo-formplugin"));
                }
            } else {
                if (curr == null) {
                    contentRow.append(MessageFormat.format(ResManager.loadKDString("{0}为空；", "QuoToolBatchPlugin_8",
                            "scm-quo-formplugin"), quoteCurrPro.getDisplayName()));
                }
            }
            DynamicProperty taxTypePro = (DynamicProperty)properties.get("taxtype");
            DynamicProperty taxPricePro = (DynamicProperty)properties.get("taxprice");
            DynamicProperty pricePro = (DynamicProperty)properties.get("price");
            DynamicProperty quoteQtyPro = (DynamicProperty)properties.get("quoteqty");
            Object taxType = taxTypePro.getValue(dynamicObject);
            // Tax types "1" and "3" require a positive tax price, and "2" requires a positive
            // untaxed price. For example, a tax price of 0 gives 0.compareTo(0) = 0, which is >=
            // 0, so it is flagged.
            if ("1".equals(taxType) || "3".equals(taxType)) {
                Object taxPrice = taxPricePro.getValue(dynamicObject);
                if (taxPrice == null || BigDecimal.ZERO.compareTo((BigDecimal)taxPrice) >= 0) {
                    contentRow.append(MessageFormat.format(ResManager.loadKDString("{0}为空；", "QuoToolBatchPlugin_8",
                            "scm-quo-formplugin"), taxPricePro.getDisplayName()));
                }
            }
            if ("2".equals(taxType)) {
                Object price = pricePro.getValue(dynamicObject);
                if (price == null || BigDecimal.ZERO.compareTo((BigDecimal)price) >= 0) {
                    contentRow.append(MessageFormat.format(ResManager.loadKDString("{0}为空；", "QuoToolBatchPlugin_8",
                            "scm-quo-formplugin"), pricePro.getDisplayName()));
                }
            }
            // Quantity is only checked for null, so a zero quantity passes.
            Object quoteQty = quoteQtyPro.getValue(dynamicObject);
            if (quoteQty == null) {
                contentRow.append(MessageFormat.format(ResManager.loadKDString("{0}为空；", "QuoToolBatchPlugin_8",
                        "scm-quo-formplugin"), quoteQtyPro.getDisplayName()));
            }
            // If nothing was appended, the trimmed row text equals its title and the row is left
            // out. Otherwise the last character, the closing "；", becomes "\n": e.g. "第2行X为空；"
            // turns into "第2行X为空\n".
            if (!contentRow.toString().trim().equalsIgnoreCase(headTitle)) {
                content.append(contentRow.replace(contentRow.length() - 1, contentRow.length(), "\n"));
            }
            rowCount++;
        }
        // With no failing rows the prefix alone is dropped, so an empty string means the
        // collection passed.
        if(original.equals(content.toString())) {
            content.setLength(0);
        }
        return content.toString();
    }

    /**
     * Flags a null, zero or negative amount using the property's display name; the value must be a
     * BigDecimal for the cast.
     */
    private static void validateMoney(DynamicObject dynamicObject, DynamicProperty property, StringBuilder contentRow) {
        Object money = property.getValue(dynamicObject);
        if (money == null || BigDecimal.ZERO.compareTo((BigDecimal)money) >= 0) {
            contentRow.append(MessageFormat.format(ResManager.loadKDString("{0}为空；", "QuoToolBatchPlugin_8",
                    "scm-quo-formplugin"), property.getDisplayName()));
        }
    }

}
