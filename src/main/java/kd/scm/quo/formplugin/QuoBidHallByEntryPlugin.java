/*
 * Runs a supplier's quoting screen for a bid hall, one row per material of the bid bill.
 * setSupQuoInfo reads all saved quote entries, fills the past-quote grid with this supplier's rows
 * and builds two maps, the newest price per material and each supplier's first-read price per
 * material. setCurrQuoInfo takes those maps, builds or refreshes the current-quote grid and writes
 * this supplier's rank and price into it. commit appends the selected rows as new quote entries
 * and saves the bill. Per-row page cache flags ("1" edited by user, "2" after submit, blank)
 * decide whether a refresh may overwrite the typed quote price.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.quo.service.QuoteToolServiceImp;

public class QuoBidHallByEntryPlugin extends AbstractQuoBidHall {

    /**
     * Key of the grid holding the materials being quoted now; "currquoentity" plus a row index is
     * also the page cache key of that row's edit flag.
     */
    private static final String CURRQUOENTITY = "currquoentity";
    /**
     * Key of the grid listing this supplier's earlier quotes; setSupQuoInfo clears and rebuilds it
     * on each call.
     */
    private static final String PASTQUOENTITY = "pastquoentity";

    /**
     * Turns each selected grid row into a new quote entry on the bid bill, then saves and
     * refreshes. Any failed row check returns before the save, so the bill is saved either with
     * every selected row or not at all.
     */
    @Override
    protected void commit() {
        IFormView view = this.getView();
        EntryGrid grid = (EntryGrid) view.getControl(CURRQUOENTITY);
        final int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要报价的物料。", "QuoBidHallPlugin_21", "scm-quo-formplugin"));
            return;
        }

        DynamicObject quoBidBill = this.getSouBidBill();
        String bidStatus = quoBidBill.getString("bidstatus");
        long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);
        // Quoting is allowed only while the bill is bidding and time remains; any other case goes
        // to the refusal branch.
        if (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) && restOfTime > 0) {
            IDataModel model = this.getModel();
            DynamicObjectCollection quoEntries = quoBidBill.getDynamicObjectCollection("quoentry");
            String taxType = quoBidBill.getString("taxtype");// 价格计算方式

            DynamicObjectCollection currQuoRows = model.getEntryEntity(CURRQUOENTITY);
            // Later parsed with Long.valueOf for each new entry, so it must be a numeric string.
            String supplierPk = this.getSupplierPkByCurrentUser(quoBidBill);
            DynamicObject currency = (DynamicObject) this.getModel().getValue("quocurrency");
            // The exchange rate goes through toString into a BigDecimal, so the model value must
            // be present and numeric.
            BigDecimal exchangerate = new BigDecimal(this.getModel().getValue("exchangerate").toString());
            // One timestamp is taken up front so all entries added by one submit share the same
            // quote date.
            Date quotedate = TimeServiceHelper.now();

            // 修改是否报价字段
            Map<String, String> allCacheMap = this.getPageCache().getAll();
            // The flag keys are only collected here; they are reset after the loop, so a row that
            // fails the price or amount check leaves every flag as it was.
            final List<String> currKey = new ArrayList<String>(allCacheMap.size());
            allCacheMap.forEach((key, info) -> {
                if (key.startsWith(CURRQUOENTITY)) {
                    currKey.add(key);
                }
            });

            // A throwaway bill used only to hold rows for calAmount; it is never saved, so its
            // entries do not reach the database.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("quo_bidbill");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (int row : selectRows) {
                DynamicObject currQuoRow = currQuoRows.get(row);
                BigDecimal inputPrice = currQuoRow.getBigDecimal("quoteprice");
                // The tax-free second argument is zero; the row and its large-amount flag go to
                // the price check, which decides legality and yields both the price and the tax
                // price.
                QuoQuotePrice quotePrice = new QuoQuotePrice(inputPrice, taxType, BigDecimal.ZERO, currQuoRow,
                        Boolean.valueOf(currQuoRow.getBoolean("currislarge")));
                // If one illegal price is found, the loop stops before saving. Entries already
                // added to quoEntries for earlier rows stay in memory but are not persisted here.
                if (!quotePrice.isLegal()) {
                    view.showMessage(quotePrice.getErrorMessage());
                    return;
                }
                // The temporary row and the real entry are built side by side: the temporary one
                // only feeds the amount, the real one gets that amount below.
                DynamicObject quoRow = entryentity.addNew();
                BigDecimal price = quotePrice.getPrice();
                BigDecimal taxPrice = quotePrice.getTaxPrice();

                // 设置报价供应商
                DynamicObject newEntry = quoEntries.addNew();
                newEntry.set("quotematerial", currQuoRow.get("currmaterial"));
                newEntry.set("quotesupplier_id", Long.valueOf(supplierPk));
                newEntry.set("quotematerial_id", currQuoRow.get("currmaterial_id"));
                newEntry.set("quotematerialnametext", currQuoRow.get("currmaterialnametext"));
                newEntry.set("quoteprice", price);
                newEntry.set("quotetaxprice", taxPrice);
                newEntry.set("quotedate", quotedate);

                // 使用临时分录计算报价合计
                quoRow.set("qty", currQuoRow.getBigDecimal("currqty"));
                quoRow.set("price", price);
                quoRow.set("taxprice", taxPrice);
                quoRow.set("taxrate", currQuoRow.getBigDecimal("currtaxrateid.taxrate"));
                // The amount is worked out from qty, price, tax price and tax rate of the
                // temporary row, using the bill's tax type and the quote currency's amount
                // precision.
                BigDecimal amount = MultCurrencyCalImpl.calAmount(quoRow, taxType, "",
                        currency.getInt("amtprecision"));
                // An amount equal to or above MAX_QUOTE_PRICE is refused; the return skips the
                // flag reset and the save, like the illegal-price case.
                if (amount.compareTo(QuoteToolServiceImp.MAX_QUOTE_PRICE) >= 0) {
                    view.showMessage(
                            ResManager.loadKDString("报价合计高于9999999999999无法提交。", "QuoBidHallByEntryPlugin_1", "scm-quo-formplugin"));
                    return;
                }

                // 保存到报价分录
                newEntry.set("quosuppamount", amount);
                newEntry.set("quoteamount", amount);
                newEntry.set("quocurrency", currency);
                newEntry.set("materialrowid", currQuoRow.getString("currrowid"));
                newEntry.set("exchange", exchangerate);
                newEntry.set("quotaxrateid", currQuoRow.getDynamicObject("currtaxrateid"));
                newEntry.set("quotaxrate", currQuoRow.getBigDecimal("currtaxrate"));
            }
            // Once every selected row has passed, each cached current-row flag is set to "2". This
            // stops rows from being treated as user-edited ("1") or blank, so the price refresh may
            // overwrite quoteprice again; a refused submit keeps the user's edits.
            for (String flagKey : currKey) {
                this.getPageCache().put(flagKey, "2");
            }
            delay(quoBidBill);
            // The entries just appended have no sequence yet, so they are renumbered before the
            // save.
            DynamicObjectUtil.setBillEntrySeq(quoBidBill, "quoentry");
            SaveServiceHelper.save(quoBidBill.getDataEntityType(), new Object[] { quoBidBill });

            // Records the submit time as a string in the app cache under the bill's primary key.
            this.getAppCache().put(String.valueOf(quoBidBill.getPkValue()), TimeServiceHelper.now().toString());
            this.refresh(quoBidBill, true);
        } else {
            view.showMessage(ResManager.loadKDString("项目已被采购方暂停/结束/终止，如有问题请与采购方沟通。", "QuoBidHallPlugin_13",
                    "scm-quo-formplugin"));
            setRestOfTime(quoBidBill);
            // When time has run out and the bill is still bidding or paused, the refusal also
            // moves the bill to evaluating and saves it; other statuses are only reported.
            if (restOfTime <= 0 && (bidStatus.equals(BidStatusEnum.BIDDING.getVal())
                    || bidStatus.equals(BidStatusEnum.PAUSED.getVal()))) {
                quoBidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
                SaveServiceHelper.save(quoBidBill.getDataEntityType(), new Object[] { quoBidBill });
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject souBidBill = this.getSouBidBill();
        signIn(souBidBill);
    }

    /**
     * Marks the current user's supplier row as signed in with user and time; does nothing when the
     * user maps to no supplier.
     */
    private void signIn(DynamicObject quoBidBill) {
        DynamicObjectCollection supquoentry = quoBidBill.getDynamicObjectCollection("supquoentry");
        DynamicObject supplierByCurrentUser = getSupplierByCurrentUser(quoBidBill);
        if (supplierByCurrentUser == null) {
            return;
        }
        boolean needSignFlag = false;
        // Rows already signed in are skipped, so an earlier sign-in keeps its original user and
        // time.
        for (DynamicObject entry : supquoentry) {
            boolean signin = entry.getBoolean("signin");
            if (signin) {
                continue;
            }
            if (supplierByCurrentUser.getLong("id") == entry.getLong("entrysupplier.id")) {
                needSignFlag = true;
                entry.set("signin", "1");
                entry.set("signuser", RequestContext.get().getCurrUserId());
                entry.set("signtime", TimeServiceHelper.now());
            }
        }
        // Saving only when a row changed avoids a write on every later open by a supplier who is
        // already signed in.
        if (needSignFlag) {
            SaveServiceHelper.save(quoBidBill.getDataEntityType(), new Object[] { quoBidBill });
        }
    }

    /**
     * 设置历史报价信息
     * 
     * @param quoBidBill
     * @return 最新报价与供应商报价信息
     */
    @Override
    protected Map<String, Object> setSupQuoInfo(DynamicObject quoBidBill) {
        // Builds both maps from every quote entry and fills the past-quote grid from this
        // supplier's entries only; the returned map keys "newestPriceMap" and "supplierDataMap"
        // are read back by setCurrQuoInfo.
        Map<String, Object> resultMap = new HashMap<>(2);
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        final TableValueSetter ts = new TableValueSetter();
        model.deleteEntryData(PASTQUOENTITY);
        DynamicObject curr = quoBidBill.getDynamicObject("curr");
        DynamicObjectCollection quoteCols = quoBidBill.getDynamicObjectCollection("quoentry");
        String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
        // dealRangeInfo keeps the first price it sees per material and per supplier, so this sort
        // order decides which price counts as the newest.
        SouBidHallUtil.sortByQuoteDate(quoteCols, -1);
        // 最新报价<物料,最新报价>
        Map<Long, BigDecimal> newestPriceMap = new LinkedHashMap<>();

        // 本供应商报价<物料,<供应商,最新报价>>
        Map<Long, Map<String, BigDecimal>> supplierDataMap = new LinkedHashMap<>();
        // Counts only the rows actually added, so past-quote rows are numbered 0, 1, 2 with no
        // gaps even when other suppliers' entries are skipped.
        int index = 0;
        for (int i = 0; i < quoteCols.size(); i++) {
            // 最新报价<物料,最新报价>,本供应商报价<物料,<供应商,最新报价>>
            DynamicObject quoEntry = quoteCols.get(i);
            // Every entry, including other suppliers', feeds the ranking maps; only the grid below
            // is filtered.
            dealRangeInfo(newestPriceMap, quoEntry, supplierDataMap);
            Object quoSupObj = quoEntry.get("quotesupplier");
            Object quoSupplierPk = null;
            if (quoSupObj instanceof DynamicObject) {
                quoSupplierPk = ((DynamicObject) quoSupObj).getPkValue();
            } else {
                quoSupplierPk = quoSupObj;
            }

            // 只加载本供应商报价
            if (supplierPk == null || quoSupplierPk == null || quoSupplierPk.toString().equals(supplierPk)) {
                createPastQuoteInfo(ts, quoEntry, curr, index);
                index++;
            }
        }
        // All rows collected in the setter are created in one batch after the loop.
        model.batchCreateNewEntryRow(PASTQUOENTITY, ts);

        resultMap.put("newestPriceMap", newestPriceMap);
        resultMap.put("supplierDataMap", supplierDataMap);
        return resultMap;
    }

    /**
     * Fills row i of the past-quote setter from one quote entry; the tax type comes from the
     * entry's parent bill.
     */
    private void createPastQuoteInfo(final TableValueSetter ts, DynamicObject quoEntry, DynamicObject curr, int i) {
        DynamicObject parent = (DynamicObject) quoEntry.getParent();
        String taxtype = parent.getString("taxtype");
        ts.set("pastmaterial", Long.valueOf(quoEntry.getLong("quotematerial_id")), i);
        String nameText = quoEntry.getString("quotematerialnametext");
        // A blank stored name falls back to the material's own name.
        if (StringUtils.isBlank(nameText)) {
            ts.set("pastmaterialnametext", quoEntry.getString("quotematerial.name"), i);
        } else {
            ts.set("pastmaterialnametext", nameText, i);
        }
        ts.set("pastsupplier", Long.valueOf(quoEntry.getLong("quotesupplier_id")), i);
        // A bill without a currency gets id 0 here.
        ts.set("passcurrency", curr == null ? Long.valueOf(0L) : curr.getPkValue(), i);
        ts.set("passtaxrateid", Long.valueOf(quoEntry.getLong("quotaxrateid_id")), i);
        ts.set("passprice", quoEntry.getBigDecimal("quoteprice"), i);
        ts.set("passtaxprice", quoEntry.getBigDecimal("quotetaxprice"), i);
        // For the tax-exclusive type the price without tax is shown as the latest price, otherwise
        // the price with tax, matching the price dealRangeInfo ranks on.
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
            ts.set("pastlatestprice", quoEntry.getBigDecimal("quoteprice"), i);
        } else {
            ts.set("pastlatestprice", quoEntry.getBigDecimal("quotetaxprice"), i);
        }
        ts.set("pastquotetime", quoEntry.get("quotedate"), i);
    }

    /**
     * 处理排名信息
     * 
     * @param newestPriceMap<物料,最新报价>
     * @param quoEntry
     */
    protected void dealRangeInfo(Map<Long, BigDecimal> newestPriceMap, DynamicObject quoEntry,
            Map<Long, Map<String, BigDecimal>> supplierDataMap) {
        // Keeps only the first price seen per material and, within it, per supplier. Example:
        // entries read in the order (m1,s1,10), (m1,s2,12), (m1,s1,11) give newest m1 = 10 and m1
        // -> {s1=10, s2=12}; the 11 is ignored.
        Long materialrowid = quoEntry.getLong("materialrowid");
        DynamicObject parent = (DynamicObject) quoEntry.getParent();
        String taxtype = parent.getString("taxtype");
        BigDecimal quoteprice = quoEntry.getBigDecimal("quotetaxprice");
        // Ranking uses the price without tax only for the tax-exclusive type; every other type
        // ranks by the price with tax.
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
            quoteprice = quoEntry.getBigDecimal("quoteprice");
        }
        String quoteSupplierId = quoEntry.getString("quotesupplier_id");
        BigDecimal newestPrice = newestPriceMap.get(materialrowid);
        Map<String, BigDecimal> supplierPriceMap = supplierDataMap.get(materialrowid);
        if (newestPrice == null) {
            newestPriceMap.put(materialrowid, quoteprice);
        }
        if (supplierPriceMap == null) {
            supplierPriceMap = new LinkedHashMap<>();
            supplierPriceMap.put(quoteSupplierId, quoteprice);
            supplierDataMap.put(materialrowid, supplierPriceMap);
        } else if (!supplierPriceMap.containsKey(quoteSupplierId)) {
            supplierPriceMap.put(quoteSupplierId, quoteprice);
        }
    }

    /**
     * Builds or refreshes the current-quote grid, then ranks the suppliers of each material by
     * price and writes this supplier's rank and price into its row.
     */
    @Override
    protected void setCurrQuoInfo(DynamicObject quoBidBill, Map<String, Object> resultMap) {
        Map<Long, BigDecimal> newestPriceMap = (Map<Long, BigDecimal>) resultMap.get("newestPriceMap");
        Map<Long, Map<String, BigDecimal>> supplierDataMap = (Map<Long, Map<String, BigDecimal>>) resultMap
                .get("supplierDataMap");

        String supplierPk = this.getSupplierPkByCurrentUser(quoBidBill);
        final DynamicObjectCollection materialCols = quoBidBill.getDynamicObjectCollection("entryentity");
        String hasCache = this.getPageCache().get("hasCache");
        Map<String, Integer> rankIndexMap;//<物料-供应商,物料排名行下标>
        // With no "hasCache" entry the grid is rebuilt from scratch; otherwise the existing rows
        // are only refreshed, which keeps what the user has typed.
        if (StringUtils.isBlank(hasCache)) {
            rankIndexMap = createCurrQuoteRow(quoBidBill, materialCols, supplierDataMap, newestPriceMap, supplierPk);
        } else {
            rankIndexMap = updateCurrQuoteRow(quoBidBill, materialCols, supplierDataMap, newestPriceMap, supplierPk);
        }

        String rankPattern = ResManager.loadKDString("第{0}位", "QuoBidHallPlugin_20", "scm-quo-formplugin");
        // When open2 is not true the rank is shown as "*" instead of the number.
        Boolean open2 = quoBidBill.getBoolean("open2");
        supplierDataMap.forEach((key, value) -> {// key为物料id,
            List<Map.Entry<String, BigDecimal>> supQuoAmtList = new ArrayList<Map.Entry<String, BigDecimal>>(
                    value.entrySet());
            // After sorting, position in the list is the rank: 1 for the lowest price.
            this.sortQuoAmtInfo(supQuoAmtList);
            // 遍历报价信息
            int rank = 1;
            for (Map.Entry<String, BigDecimal> supplierPrice : supQuoAmtList) {
                // Both strings share the same material prefix, so this comes down to the supplier
                // key being this supplier.
                if (StringUtils.equals(key + "-" + supplierPk, key + "-" + supplierPrice.getKey())) {
                    Integer index = rankIndexMap.get(key + "-" + supplierPk);
                    String flag = this.getPageCache().get("currquoentity" + index);
                    if (index != null) {
                        this.getModel().setValue("currranking",
                                MessageFormat.format(rankPattern, open2 != null && open2.booleanValue() ? Integer.valueOf(rank) : "*"),
                                index.intValue());
                        this.getModel().setValue("currmyprice", supplierPrice.getValue(), index.intValue());
                        if (!"1".equals(flag)) {
                            this.getModel().setValue("quoteprice", supplierPrice.getValue(), index.intValue());
                        }
                        // Returns from the lambda only, ending the search for this material and
                        // going on to the next one.
                        return;
                    }
                }
                // Each other supplier ahead in the list pushes this supplier's rank one further.
                rank++;
            }
        });
    }

    // 填充行数据
    private Map<String, Integer> createCurrQuoteRow(DynamicObject quoBill, DynamicObjectCollection materialCols,
            Map<Long, Map<String, BigDecimal>> supplierDataMap, Map<Long, BigDecimal> newestPriceMap,
            String supplierPk) {
        // Rebuilds the current-quote grid with grid row i taken from material row i, so the index
        // also lines up with the "currquoentity" + i cache flags and with updateCurrQuoteRow.
        Map<String, Integer> rankIndexMap = new HashMap<String, Integer>();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(CURRQUOENTITY);
        final TableValueSetter ts = new TableValueSetter();
        String taxType = quoBill.getString("taxtype");//价格计算方式
        for (int i = 0; i < materialCols.size(); i++) {
            DynamicObject material = materialCols.get(i);
            DynamicObject materialObj = material.getDynamicObject("material");
            // Material rows without a material object get no values, but the index still advances
            // with i.
            if (materialObj != null) {
                DynamicObject unit = material.getDynamicObject("unit");
                ts.set("currmaterial", materialObj.getPkValue(), i);
                ts.set("currunit", unit == null ? null : unit.getPkValue(), i);
                ts.set("currqty", material.getBigDecimal("qty"), i);
                String materialnametext = material.getString("materialnametext");
                if (StringUtils.isBlank(materialnametext)) {
                    ts.set("currmaterialnametext", materialObj.getLocaleString("name").getLocaleValue(), i);
                } else {
                    ts.set("currmaterialnametext", materialnametext, i);
                }
                ts.set("currprice", material.getBigDecimal("price"), i);
                ts.set("currtaxprice", material.getBigDecimal("taxprice"), i);
                ts.set("currtaxrateid", material.getLong("taxrateid_id"), i);
                ts.set("currtaxrate", material.getBigDecimal("taxrate"), i);
                ts.set("currrowid", material.getPkValue(), i);
                ts.set("currislarge", material.getBoolean("islarge"), i);
                // Both maps are looked up by the material row's primary key, the same id
                // dealRangeInfo takes from materialrowid.
                Map<String, BigDecimal> supplierData = supplierDataMap.get(material.getPkValue());
                ts.set("currlatestprice", newestPriceMap.get(material.getPkValue()), i);
                ts.set("taxtype1", taxType, i);
                String flag = this.getPageCache().get("currquoentity" + i);
                // The default bill price is pre-filled when the row is user-edited ("1") or has no
                // flag. Flag "2" (after a submit) leaves quoteprice empty until ranking fills
                // it.
                if ("1".equals(flag) || StringUtils.isBlank(flag)) {
                    // For the two tax-inclusive types the bill's price with tax is pre-filled; for
                    // all others the price without tax.
                    if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                            || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
                        ts.set("quoteprice", material.getBigDecimal("taxprice"), i);
                    } else {
                        ts.set("quoteprice", material.getBigDecimal("price"), i);
                    }
                }
                // Only materials this supplier has already quoted get a rank index; the rest show
                // no rank.
                if (supplierData != null && supplierData.containsKey(supplierPk)) {
                    rankIndexMap.put(material.getPkValue() + "-" + supplierPk, i);
                }
            }
        }
        model.batchCreateNewEntryRow(CURRQUOENTITY, ts);
        // Entry editability follows whether the model's isfreequote value equals "true".
        this.enableOrDisableEntry(this.getModel(), "true".equals(this.getModel().getValue("isfreequote")), Boolean.TRUE);
        return rankIndexMap;
    }

    private Map<String, Integer> updateCurrQuoteRow(DynamicObject quoBill, DynamicObjectCollection materialCols,
            Map<Long, Map<String, BigDecimal>> supplierDataMap, Map<Long, BigDecimal> newestPriceMap,
            String supplierPk) {
        // Keeps the existing grid rows and only updates each row's latest price, so typed quote
        // prices and row flags are untouched.
        Map<String, Integer> rankIndexMap = new HashMap<String, Integer>();
        // The selection is captured before the update and re-applied afterwards so the user's
        // picked rows survive the refresh.
        int[] selectedrows = getSelect(CURRQUOENTITY);
        // Values are set in init mode and the grid is redrawn once by updateView after endInit.
        this.getModel().beginInit();
        IDataModel model = this.getModel();
        DynamicObjectCollection currquoentity = model.getEntryEntity(CURRQUOENTITY);
        DynamicObject currquorow = null;
        for (int i = 0; i < materialCols.size(); i++) {
            DynamicObject material = materialCols.get(i);
            Map<String, BigDecimal> supplierData = supplierDataMap.get(material.getPkValue());

            // 更新行数据
            currquorow = currquoentity.get(i);
            currquorow.set("currlatestprice", newestPriceMap.get(material.getPkValue()));

            String taxType = quoBill.getString("taxtype");
            String flag = this.getPageCache().get("currquoentity" + i);
            if (supplierData != null && supplierData.containsKey(supplierPk)) {
                rankIndexMap.put(material.getPkValue() + "-" + supplierPk, i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(CURRQUOENTITY);
        setSelect(selectedrows, CURRQUOENTITY);
        return rankIndexMap;
    }

    /**
     * Returns the selected row indexes of the given grid.
     */
    public int[] getSelect(String entryKey) {
        EntryGrid grid = (EntryGrid) this.getView().getControl(entryKey);
        return grid.getSelectRows();
    }

    public void setSelect(final int[] selectedrows, String entryKey) {
        EntryGrid grid = (EntryGrid) this.getView().getControl(entryKey);
        // A null or empty selection leaves the grid as it is.
        if (selectedrows != null && selectedrows.length > 0) {
            grid.selectRows(selectedrows, 1);
        }
    }

    /**
     * 报价信息排序
     * 
     * @param supQuoAmtList
     */
    protected void sortQuoAmtInfo(List<Map.Entry<String, BigDecimal>> supQuoAmtList) {
        // Collections.sort is stable, so reversing first puts, among equal prices, the supplier
        // read later ahead. Example: {s1=10, s2=10} reverses to [s2, s1] and stays so, giving s2
        // rank 1 and s1 rank 2.
        Collections.reverse(supQuoAmtList);
        Collections.sort(supQuoAmtList, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                // Ascending by price with BigDecimal.compareTo, so 10.0 and 10.00 count as equal.
                return o1.getValue().compareTo(o2.getValue());
            }
        });
    }

    @Override
    protected String getSelectFields() {
        // Extends the parent's select fields with the entry fields of the quo_bidbill entryentity.
        return DynamicObjectUtil.getEntrySelectfields(super.getSelectFields(), "quo_bidbill", "entryentity", false);
    }

    /**
     * Raises or lowers one row's quote price through the parent's addOrReducePrice, from the bill
     * price that matches the row's tax type.
     */
    @Override
    protected void setQuotePriceInfo(String type, int index) {
        BigDecimal quoteprice = (BigDecimal) this.getModel().getValue("quoteprice", index);
        BigDecimal currtaxprice = (BigDecimal) this.getModel().getValue("currtaxprice", index);
        BigDecimal currprice = (BigDecimal) this.getModel().getValue("currprice", index);
        String taxtype = (String) this.getModel().getValue("taxtype1", index);
        BigDecimal newPrice = null;
        // Tax-exclusive rows step from the price without tax; every other type from the price with
        // tax.
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
            newPrice = super.addOrReducePrice(type, currprice, quoteprice);
        } else {
            newPrice = super.addOrReducePrice(type, currtaxprice, quoteprice);
        }

        // When rounding leaves the price unchanged, a tip points the user to the currency's
        // precision; the value is still written back.
        if (newPrice != null && quoteprice.compareTo(newPrice) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("因精度影响报价未变动，请确认对应币种精度。",
                    "QuoBidHallByEntryPlugin_0", "scm-quo-formplugin"));
        }
        this.getModel().setValue("quoteprice", newPrice, index);
        // Flag "1" marks the row as user-edited, so the next ranking refresh keeps this price
        // instead of overwriting quoteprice.
        this.getPageCache().put("currquoentity" + index, "1");
    }

    /**
     * Gives the parent's refresh logic a fixed value of 5.
     */
    protected int getRefreshTime() {
        return 5;
    }
}
