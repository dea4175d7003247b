/*
 * Builds the Excel export of the quotation entry and turns an imported sheet back into JSON rows.
 * export wraps the entry rows through IExcelDataEntityService and removes unwanted columns. It
 * renames each kept column to "name#key", moves note and entryid to the end, and writes
 * "我要报价.xlsx". parseImportData splits each header on "#" to find the entryid, price or taxprice,
 * note and seq columns. It then builds one JSON object per data row, carrying the inquiry bill
 * number. The "#key" suffix written by export is what the import uses to locate its columns.
 */
package kd.scm.quo.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.service.ExcelDataEntityServiceImp;
import kd.scm.common.service.IExcelDataEntityService;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @desc 要报价导出
 * @name QuoExport
 */
public class QuoExport {
    /**
     * 默认分隔符
     */
    private static final String PARTITION = "#";
    /**
     * 模型
     */
    private IDataModel model;
    /**
     * 页面
     */
    private IFormView view;
    /**
     * 分录标识
     */
    private String entryentity;
    /**
     * 报价方式  1：含税   2：不含税 3：可切换
     */
    private String taxType;

    public QuoExport(IDataModel model, IFormView view, String entryentity, String taxType) {
        this.model = model;
        this.view = view;
        this.entryentity = entryentity;
        this.taxType = taxType;
    }

    /**
     * 报价导出
     */
    public void export() {
        DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection(entryentity);
        try {
            // 导出时不导出的字段
            Set<String> noNeedExportProps = getNoNeedExportProps();
            //三栏式没某些字段不导出
            if ("1".equals(taxType) || "3".equals(taxType)) {
                // Tax types 1 and 3 drop price so only taxprice is exported, and type 2 drops
                // taxprice; the set is fresh from getNoNeedExportProps on each call.
                noNeedExportProps.add("price");
            }
            //四栏式没某些字段不导出
            if ("2".equals(taxType)) {
                noNeedExportProps.add("taxprice");
            }
            IExcelDataEntityService service = this.getExcelDataEntityService();
            ExcelDataEntity excelDataEntity = service.wrapExcelDataEntity(rows, items -> {// 包装表体数据
                Iterator<ControlAp<?>> iterator = items.iterator();
                ControlAp<?> endList[] = new ControlAp<?>[2];
                while (iterator.hasNext()) {
                    ControlAp<?> item = iterator.next();
                    // A key whose second "_" part is "id" is dropped, for example "material_id"; a
                    // null key is excluded before any split is attempted.
                    boolean isNotNeed = noNeedExportProps.contains(item.getKey()) || item.getKey() == null
                            || (item.getKey().split("_").length > 1 && "id".equals(item.getKey().split("_")[1]));

                    // 不需要导出的字段：移除
                    if (isNotNeed) {
                        // note and entryid are in the no-export set, so they are taken out of
                        // their place here and added back after the loop. This makes them the last
                        // columns, with entryid's header marked as not to be changed.
                        if ("note".equals(item.getKey())) {//报价说明放到最后
                            item.setName(new LocaleString(MessageFormat.format("{0}{1}#{2}",
                                    item.getName().getLocaleValue(), "", item.getKey())));
                            endList[0] = item;
                        } else if ("entryid".equals(item.getKey())) {
                            item.setName(new LocaleString(MessageFormat.format("{0}{1}#{2}", item.getName().getLocaleValue(),
                                    ResManager.loadKDString("(不允许修改)", "QuoToolBatchImportPlugin_4", "scm-quo-formplugin"),
                                    item.getKey())));
                            endList[1] = item;
                        }
                        // Removing through the iterator avoids a ConcurrentModificationException;
                        // the moved columns are added only after iteration ends.
                        iterator.remove();
                        continue;
                    }

                    // 编辑项：字段名称添加#号以作标记，用作前端解析判断
                    item.setName(new LocaleString(MessageFormat.format("{0}{1}#{2}", item.getName().getLocaleValue(), "",
                            item.getKey())));
                }
                // endList keeps note before entryid, and a slot stays null when that column was
                // not present.
                for (ControlAp<?> entityItem : endList) {
                    if (null != entityItem) {
                        items.add(entityItem);
                    }
                }
                return null;
            });
            excelDataEntity.setFileName(ResManager.loadKDString("我要报价.xlsx", "QuoToolBatchImportPlugin_2", "scm-quo-formplugin"));
            ExcelUtil.exportExcel(view, excelDataEntity);

        } catch (Exception e) {
            view.showMessage(String.format(
                    ResManager.loadKDString("导出失败。%1$s", "QuoToolBatchImportPlugin_3", "scm-quo-formplugin"),
                    e.getMessage()));
        }
    }

    /**
     * 获取不需要导出的行上字段
     */
    private Set<String> getNoNeedExportProps() {
        // Each call builds a new set, so the price or taxprice additions in export never carry
        // over to another export.
        Set<String> noNeedExportProps = new HashSet<>(32);
        noNeedExportProps.add("quotecurr");
        noNeedExportProps.add("minorderqty");
        noNeedExportProps.add("purleadday");
        noNeedExportProps.add("newprice");
        noNeedExportProps.add("minprice");
        noNeedExportProps.add("maxprice");
        noNeedExportProps.add("refprice");
        noNeedExportProps.add("taxtype");
        noNeedExportProps.add("materialname");
        noNeedExportProps.add("goods");
        noNeedExportProps.add("goodsname");
        noNeedExportProps.add("goodsmodel");
        noNeedExportProps.add("goodsdesc");
        noNeedExportProps.add("quoteqty");
        noNeedExportProps.add("id");
        noNeedExportProps.add("srcentryid");
        noNeedExportProps.add("taxrateid");
        noNeedExportProps.add("taxrate");
        noNeedExportProps.add("note");
        noNeedExportProps.add("entryid");
        noNeedExportProps.add("exrate");
        noNeedExportProps.add("material");
        return noNeedExportProps;
    }


    /**
     * 获取数据实体服务
     */
    private IExcelDataEntityService getExcelDataEntityService() {
        return new ExcelDataEntityServiceImp();
    }

    /**
     * Row 0 is the header; fewer than two rows, meaning no data row, returns an empty array.
     */
    protected JSONArray parseImportData(QuoToolBatchDataSheetHandler handler) {
        JSONArray ja = new JSONArray();
        Map<Integer, Map<Integer, String>> rows = handler.getRows();
        if (rows.size() > 1) {
            List<Long> entryIds = new ArrayList<>();
            int entryIdIdx = -1;
            int priceIdx = -1;
            int noteIdx = -1;
            int seqIdx = -1;
            Map<Integer, String> titleRow = rows.get(0);
            // 遍历列头，找到分录id、价格、说明和序号所在列
            for (Map.Entry<Integer, String> entry : titleRow.entrySet()) {
                // Example: the header "单价#taxprice" splits into "单价" and "taxprice". Headers
                // without "#" are skipped, and if both price and taxprice appear, the one iterated
                // last sets priceIdx.
                if (entry.getValue() != null && entry.getValue().split(PARTITION).length > 1) {
                    String colName = entry.getValue().split(PARTITION)[1];
                    if ("entryid".equals(colName)) {
                        entryIdIdx = entry.getKey();
                    }
                    if ("price".equals(colName)) {
                        priceIdx = entry.getKey();
                    }
                    if ("taxprice".equals(colName)) {
                        priceIdx = entry.getKey();
                    }
                    if ("note".equals(colName)) {
                        noteIdx = entry.getKey();
                    }
                    if ("seq".equals(colName)) {
                        seqIdx = entry.getKey();
                    }
                }
            }
            // entryid and a price column are required; missing note or seq columns leave their
            // index at -1, and their values come out as null in the rows.
            if (entryIdIdx == -1 || priceIdx == -1) {
                view.showErrorNotification(
                        ResManager.loadKDString("引入文件有误，请联系管理员处理。", "QuoToolBatchImportPlugin_6", "scm-quo-formplugin"));
                return ja;
            }

            for (Map.Entry<Integer, Map<Integer, String>> row : rows.entrySet()) {
                if (row.getKey() > 0 && entryIdIdx > -1) {
                    String val = row.getValue().get(entryIdIdx);
                    if (val != null) {
                        // A non-numeric entryid cell makes Long.valueOf throw
                        // NumberFormatException, which this method does not catch.
                        entryIds.add(Long.valueOf(val));
                    }
                }
            }
            // One quo_inquiry bill is looked up by the entry ids, and its billno is put on every
            // row; if none is found, the array is returned empty.
            DynamicObject inquiry = QueryServiceHelper.queryOne("quo_inquiry", "billno", new QFilter[]{new QFilter("materialentry.id", "in", entryIds)});
            if (inquiry != null) {
                String inquiryNo = inquiry.getString("billno");
                // Rows are read by index from 1 to the highest row key, so a gap in the row keys
                // ends nothing early but yields a null row, which is skipped.
                for (int i = 1; i <= Collections.max(rows.keySet()); i++) {
                    JSONObject jo = new JSONObject();
                    Map<Integer, String> row = rows.get(i);
                    if (row != null) {
                        String price = row.get(priceIdx);
                        String entryid = row.get(entryIdIdx);
                        if (null != entryid) {
                            jo.put("inquiryNo", inquiryNo);
                            // A missing price becomes an empty string, while rows with no entryid
                            // are left out.
                            jo.put("quoprice", price == null ? "" : price);
                            jo.put("entryid", entryid);
                            jo.put("seq", row.get(seqIdx));
                            jo.put("note", row.get(noteIdx));
                            ja.add(jo);
                        }
                    }
                }
            }
        }
        return ja;
    }
}
