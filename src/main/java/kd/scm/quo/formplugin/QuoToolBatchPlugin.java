/*
 * Drives a batch quoting form in which a supplier-side user browses audited inquiry bills that are
 * still open for quoting, fills prices per material row, and pushes them into a quote bill. Query
 * conditions, the selected bill number and several mode flags live in the page cache. Nearly every
 * event (tree click, tab switch, query close, upload, reload, quote) ends in allotDynamicData.
 * That method queries quo_inquiry, filters the rows by supplier status, round and status tab, then
 * fills the head, the tree, the detail entry and the two price-history entries. Quoting runs
 * beforeDoOperation's permission check, then quote, toQuote and pushToQuoBill, and finishes with a
 * reload through the all-status tab.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.plugin.AbstractQuoFormPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.quo.common.QuoInquiryUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 *
 * 批量报价工具插件
 *
 */
public class QuoToolBatchPlugin extends AbstractQuoFormPlugin implements TreeNodeClickListener,
        HyperLinkClickListener, RowClickEventListener, UploadListener, TabSelectListener {

	/**
	 * Entry and container keys on the form. The head container's fields carry the suffix "1", and
	 * the recent-price and quote-price entries' fields carry the suffixes "3" and "4", matching
	 * how values are copied into them.
	 */
	private static final String HEAD_ENTRY_ENTITY = "head_entryentity";
	private static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";
	private static final String RECENT_PRICE_ENTITY = "recentprice_entry";
	private static final String QUOTE_PRICE_ENTITY = "quoteprice_entry";
	/**
	 * Page-cache flag. It is "1" after a bill-number tree node click, so allotDynamicData leaves
	 * the tree alone; "0" or absent means the tree is rebuilt from the query result.
	 */
	private static final String IS_TREE_NODE_CLICK = "isTreeNodeClick";
	/**
	 * Page-cache key holding the inquiry bill number currently shown; quote and toQuote do nothing
	 * useful without it.
	 */
	private static final String CURRENT_BILL_NO = "currencybillno";
	/**
	 * Status tab and its three pages. The not-quoted and quoted pages narrow the loaded bills by
	 * whether the user's supplier has quoted in the bill's current round.
	 */
	private static final String STATUS_TAB = "tabap2";
	private static final String STATUS_ALL = "tabpageap1";
	private static final String STATUS_NOT_QUOTED = "tabpageap5";
	private static final String STATUS_QUOTED = "tabpageap6";

	private static Log log = LogFactory.getLog(QuoToolBatchPlugin.class);

	private static final String MATERIAL_CODE = "materialcode";
	private static final String MATERIAL_MODEL = "materielmodel";
	private static final String QUOTE_QTY = "quoteqty";
	private static final String LATEST_PRICE = "latestprice";
	private static final String REF_PRICE = "refprice";
	private static final String GOODS_NAME = "goodsname";
	private static final String GOODS_MODEL = "goodsmodel";
	private static final String GOODS_DESC = "goodsdesc";
	private static final String PRI_BILLNO = "prbillno";

	/**
	 * These public names are also in the blacklist map and in initStandardProp, so these price
	 * columns are neither selected through InquiryUtil nor pushed as extra fields.
	 */
	public static final String MIN_PRICE = "minprice";
	public static final String MAX_PRICE = "maxprice";
	public static final String NEW_PRICE = "newprice";

	@Override
	public void initialize() {
		super.initialize();
		// Stored before any event handler runs, under a cache key that this class never reads
		// back.
		getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The detail grid gets both a row-click listener, which reloads price history, and a
		// hyperlink listener for the bill number. The status tab is optional on the form, so it is
		// only hooked when present.
		this.addItemClickListeners("tbmain");
		EntryGrid grid = this.getView().getControl(DETAIL_ENTRY_ENTITY);
		grid.addRowClickListener(this);
		TreeView treeView = this.getControl("treeviewap");
		treeView.addTreeNodeClickListener(this);
		Toolbar toolBar = this.getControl("tbmain");
		toolBar.addUploadListener(this);
		EntryGrid detailGrid = this.getControl(DETAIL_ENTRY_ENTITY);
		detailGrid.addHyperClickListener(this);
		Tab tab = this.getView().getControl(STATUS_TAB);
		if (tab != null) {
			tab.addTabSelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A null or "0" flag resets the tree to its bare root here; a node-click load keeps the
		// existing tree.
		String isNode = this.getPageCache().get(IS_TREE_NODE_CLICK);
		if ((null == isNode) || isNode.equals("0")) {
			// 不是点击单据编号节点触发的查询，展示全部的单据查询结果
			initAllTreeNodes();
		}
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		IPageCache cache = this.getPageCache();
		// When the form opens with an inquiryBillNo parameter, that number becomes the billno
		// query condition and the status filter is skipped for this first load, so the bill shows
		// whatever tab is current. Without it, the page is marked as a fresh tool page, which
		// stops tab switches and reloads from querying, and export stays disabled until data is
		// loaded.
		Object inquiryBillNo = param.get("inquiryBillNo");
		if (inquiryBillNo != null) {
			cache.put("billno", inquiryBillNo.toString());
			cache.put("statusFilter", "false");
			allotDynamicData(inquiryBillNo.toString());
		} else {
			cache.put("newToolPage", "true");
			this.getView().setEnable(Boolean.FALSE, new String[] { "barexport" });
		}
	}

	/**
	 * 树节点单击触发事件
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Node "0" is the root built by initAllTreeNodes, and clicking it clears the form. Any
		// other node id is a bill number, loaded with the status filter skipped once. Setting the
		// flag to "1" keeps allotDynamicData from rebuilding the tree and moving the focus.
		Object nodeId = evt.getNodeId();
		if (null != nodeId) {
			String nodeIdStr = nodeId.toString();
			IPageCache cache = this.getPageCache();
			cache.put(IS_TREE_NODE_CLICK, "1");
			if ("0".equals(nodeIdStr)) {
				cache.remove(CURRENT_BILL_NO);
				clearData();
				this.getView().setEnable(Boolean.FALSE, new String[] { "barexport" });
			} else {
				cache.put(CURRENT_BILL_NO, nodeIdStr);
				cache.put("statusFilter", "false");
				allotDynamicData(nodeIdStr);
			}
		}
	}

	// 清空所有数据
	private void clearData() {
		// Empties all three entries, then blanks every head field found in the head container; the
		// tree and the page cache are left as they are.
		IDataModel model = this.getModel();
		model.deleteEntryData(RECENT_PRICE_ENTITY);
		model.deleteEntryData(QUOTE_PRICE_ENTITY);
		model.deleteEntryData(DETAIL_ENTRY_ENTITY);
		Container headContainer = this.getControl(HEAD_ENTRY_ENTITY);
		List<String> inquirybaseList = DynamicObjectUtil.getContainerProperties(headContainer);
		for (int i = 0; i < inquirybaseList.size(); i++) {
			model.setValue(inquirybaseList.get(i), null);
		}
	}

	/**
	 * Rebuilds the tree with only the root node "0". Its label gets a remark naming the not-quoted
	 * or quoted tab when one of those is current, and an empty remark on the all tab. Bill nodes
	 * are added under it later by allotDynamicTreeData.
	 */
	private void initAllTreeNodes() {
		TreeView treeView = this.getControl("treeviewap");
		Tab tab = this.getView().getControl(STATUS_TAB);
		String currentTab = tab.getCurrentTab();
		String nodeRemark = "";
		if (STATUS_NOT_QUOTED.equals(currentTab)) {
			nodeRemark = ResManager.loadKDString("（当前轮次未报价）", "QuoToolBatchPlugin_24", "scm-quo-formplugin", new Object[0]);
		} else if (STATUS_QUOTED.equals(currentTab)) {
			nodeRemark = ResManager.loadKDString("（当前轮次已报价但未截止）", "QuoToolBatchPlugin_25", "scm-quo-formplugin", new Object[0]);
		}
		TreeNode node = new TreeNode("", "0", String.format(ResManager.loadKDString("询价单号%1$s", "QuoToolBatchPlugin_0", "scm-quo-formplugin", new Object[0]), nodeRemark));
		treeView.deleteAllNodes();
		treeView.addNode(node);
		treeView.focusNode(node);
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
	}

	/**
	 * 生成报价单
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void pushToQuoBill(String billNo, DynamicObjectCollection coll) {
		// Each map collected here is keyed by the inquiry material entry id, so the push can match
		// quoted values to inquiry rows. The supplier comes from the head field supplier_id, which
		// allotDynamicHeadData fills only for supscope "2" bills.
		HashMap<Long, Map<String, Object>> priceMaps = new HashMap<Long, Map<String, Object>>();
		HashMap<String, Long> supplierMap = new HashMap<>();
		Long supplier = (Long) this.getModel().getValue("supplier_id");
		supplierMap.put("supplier", supplier);
		for (DynamicObject dynamicObject : coll) {
			long materialEntryId = dynamicObject.getLong("entryid");
			// Rows without a material entry id cannot be matched to an inquiry row and are left
			// out of the push.
			if (0 == materialEntryId) {
				continue;
			}

			String taxType = dynamicObject.getString("taxtype");
			BigDecimal price = dynamicObject.getBigDecimal("price");
			BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
			BigDecimal taxRate = dynamicObject.getBigDecimal("taxrate");
			DynamicObject taxRateObj = dynamicObject.getDynamicObject("taxrateid");
			// The tax rate is passed as its primary key, or as null when the row has no tax rate
			// object.
			Object taxRateId = null == taxRateObj ? null : taxRateObj.getPkValue();
			BigDecimal quoteQty = dynamicObject.getBigDecimal("quoteqty");
			String note = dynamicObject.getString("note");
			Object minorderqty = dynamicObject.get("minorderqty");
			Object purleadday = dynamicObject.get("purleadday");
			HashMap<String, Object> dataMap = new HashMap<>();
			dataMap.put("price", price);
			dataMap.put("taxprice", taxPrice);
			dataMap.put("taxrate", taxRate);
			dataMap.put("taxrateid", taxRateId);
			dataMap.put("note", note);
			dataMap.put("qty", quoteQty);
			dataMap.put("taxtype", taxType);
			dataMap.put("minorderqty", minorderqty);
			dataMap.put("purleadday", purleadday);
			// Every entry property not in the standard set is copied under its own name, so extra
			// columns on the detail entry reach the push without code changes here. The standard
			// names are either set explicitly above or not passed at all.
			Set<String> standardProps = initStandardProp();
			DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
			for (IDataEntityProperty property : properties) {
				String propertyName = property.getName();
				if (!standardProps.contains(propertyName)) {
					dataMap.put(propertyName, dynamicObject.get(propertyName));
				}
			}
			// quotecurr, quotecurr_id and exrate are set last from the row, so they hold the row's
			// values even if the property loop already added one of them.
			putMultCurrencyInfo(dataMap, dynamicObject);
			priceMaps.put(materialEntryId, dataMap);
		}
		Map<String, Object> resultMap = null;
		IFormView view = this.getView();
		boolean pushed = false;
		try {
			// If the push fails, the user is shown the exception text and it is logged. resultMap
			// then stays null and the result handling below does nothing.
			resultMap = BillPushAssistUtil.pushBill(billNo, "sou_inquiry", "sou_quote", priceMaps, supplierMap);
			pushed = true;
		} catch (KDException e) {
			view.showMessage(ResManager.loadKDString("生成报价单失败。","QuoToolBatchPlugin_1", "scm-quo-formplugin", new Object[0]), "KDException,unknown error" + e.getMessage() + e.getLocalizedMessage() + e.getStackTraceMessage(),
					MessageTypes.Business);
			log.info("KDException" + ExceptionUtil.getStackTrace(e));
		} catch (Exception e) {
			log.info("Exception" + ExceptionUtil.getStackTrace(e));
			view.showMessage(ResManager.loadKDString("生成报价单失败。","QuoToolBatchPlugin_1", "scm-quo-formplugin", new Object[0]), "Exception,unknown error" + e.getMessage() + e.getLocalizedMessage(), MessageTypes.Business);
		} finally {
			// pushed is set only when pushBill returns, so any failure path ends here as well.
			if (!pushed) {
				log.info("finally生成报价单失败");
				view.showMessage(ResManager.loadKDString("生成报价单失败。","QuoToolBatchPlugin_1", "scm-quo-formplugin", new Object[0]), "finally,unknown error", MessageTypes.Business);
			}
		}
		// The result is looked up by the inquiry bill number. A String value is shown as a message
		// for that bill. A Long value is taken as the new quote bill's id and opened in edit mode
		// in a new tab. Any other value is ignored.
		if ((null != resultMap) && !resultMap.isEmpty()) {
			Object value = resultMap.get(billNo);
			if (value instanceof String) {
				view.showMessage("", billNo + ":" + value, MessageTypes.Permission);
			} else if (value instanceof Long) {
				BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam("quo_quote", ShowType.MainNewTabPage, OperationStatus.EDIT,
						(Long) value, null, null);
				view.showForm(billShowParameter);
			}
		}
	}

	/**
	 * Copies the multi-currency fields of a detail row into the push map.
	 */
	private void putMultCurrencyInfo(HashMap<String, Object> dataMap, DynamicObject dynamicObject) {
		dataMap.put("quotecurr", dynamicObject.get("quotecurr"));
		dataMap.put("quotecurr_id", dynamicObject.get("quotecurr_id"));
		dataMap.put("exrate", dynamicObject.get("exrate"));
	}

	/**
	 * Validates the detail entry, then quotes directly, refuses, or asks for confirmation. For a
	 * multi-currency inquiry, every row with a positive price must have a quote currency, and the
	 * first offending row stops the check. For example, a third row priced 10 with no currency
	 * yields the message for row 3.
	 */
	private void quote() {
		IDataModel model = this.getModel();
		boolean totalinquiry = Boolean.parseBoolean(model.getValue("totalinquiry1").toString());
		String currBillNo = this.getPageCache().get(CURRENT_BILL_NO);
		if (null != currBillNo) {
			DynamicObjectCollection coll = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
			String supcurrtype1 = String.valueOf(getModel().getValue("supcurrtype1"));
			if ("2".equals(supcurrtype1)) {//多币别询价
				for (int i = 0; i < coll.size(); i++) {
					DynamicObject dynamicObject = coll.get(i);
					BigDecimal price = dynamicObject.getBigDecimal("price");
					if (dynamicObject.get("quotecurr")==null && BigDecimal.ZERO.compareTo(price) < 0) {
						this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行，请填写报价币别。","QuoToolBatchPlugin_23", "scm-quo-formplugin", new Object[0]),i + 1) );
						return;
					}
				}
			}
			// fitNullValue returns an empty string only when every row is complete. Otherwise a
			// whole-bill inquiry (totalinquiry1 true) is refused outright. A partial inquiry needs
			// at least one row with a positive price and then asks for confirmation; the answer
			// comes back through confirmCallBack under the quoconfirm id.
			String content = fitNullValue(coll);
			if (content.length() == 0) {
				toQuote();
			} else {
				if (totalinquiry) {
					this.getView().showMessage(ResManager.loadKDString("询价单是整单询价，必须对全部商品进行报价。","QuoToolBatchPlugin_3", "scm-quo-formplugin", new Object[0]), content, MessageTypes.Default);
				} else {
					boolean isQuo = checkQuo(coll);
					if (!isQuo) {
						this.getView().showMessage(ResManager.loadKDString("请至少对一个商品进行有效报价。","QuoToolBatchPlugin_2", "scm-quo-formplugin", new Object[0]));
					} else {
						this.getView().showConfirm(ResManager.loadKDString("我要报价页签数据存在为空，请确认是否继续？","QuoToolBatchPlugin_4", "scm-quo-formplugin", new Object[0]), content, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("quoconfirm"));
					}
				}
			}
		} else {
			this.getView().showMessage(ResManager.loadKDString("请先选择一条报价单。","QuoToolBatchPlugin_5", "scm-quo-formplugin", new Object[0]));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case "quote":
				// Only the quote operation is checked. Without a purchasing org on the head, the
				// check is skipped and the operation goes ahead. With one, the user must map to at
				// least one supplier of that org, or the operation is cancelled with a tip.
				Long org = (Long) getModel().getValue("org1_id");
                if(org == null || org == 0L){
					return;
                }
                List<Long> suppliers = BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(org);
                if(suppliers.size() == 0) {
					args.setCancel(true);
					getView().showTipNotification(ResManager.loadKDString("无当前询价方的报价权限，请联系询价方维护后再报价。", "QuoToolBatchPlugin_27", "scm-quo-formplugin", new Object[0]));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Follow-up steps run only when the operation reported success.
		if ((afterDoOperationEventArgs.getOperationResult() != null) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			IPageCache pageCache = this.getPageCache();
			switch (operateKey) {
			case "quoquery":
				// The query form opens non-modally with an empty parameter map, and its returned
				// conditions are handled in closedCallBack. The node-click flag is reset to "0" so
				// the next load rebuilds the tree.
				HashMap<String, Object> objectMap = new HashMap<>();
				pageCache.remove(IS_TREE_NODE_CLICK);
				pageCache.put(IS_TREE_NODE_CLICK, "0");
				CloseCallBack closeCallBack = new CloseCallBack(this, "quoquery");
				FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("quo_quotequery", objectMap, closeCallBack, ShowType.NonModal);
				openQuoQuery(param);
				break;
			case "quote":
				quote();
				break;
			case "reload":
				// Reload does nothing on a fresh tool page that has not loaded a bill yet.
				// Otherwise the reload flag makes allotDynamicData and allotDynamicTreeData keep
				// the bill currently shown in focus, instead of jumping to the first bill.
				if (!"true".equals(pageCache.get("newToolPage"))) {
					pageCache.put("reload", "true");
					pageCache.put(IS_TREE_NODE_CLICK, "0");
					allotDynamicData(null);
				}
				break;
			default:
				break;
			}
		}

	}

	// 判断表单行至少有一个有效的报价
	private boolean checkQuo(DynamicObjectCollection dynamicObjectsParam) {
		// When taxtype1 is "2" the untaxed price decides; otherwise the tax-included price does. A
		// row counts only when its value is above zero, so rows with only zero or empty prices
		// give false.
		boolean isQuo = false;
		Object taxtype = this.getModel().getValue("taxtype1");
		if (taxtype != null && "2".equals(taxtype.toString())) {
			for (DynamicObject dynamicObject : dynamicObjectsParam) {
				BigDecimal price = dynamicObject.getBigDecimal("price");
				if ((price != null) && (BigDecimal.ZERO.compareTo(price) < 0)) {
					isQuo = true;
				}
			}
		} else {
			for (DynamicObject dynamicObject : dynamicObjectsParam) {
				BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
				if ((taxPrice != null) && (BigDecimal.ZERO.compareTo(taxPrice) < 0)) {
					isQuo = true;
				}
			}
		}
		return isQuo;
	}

	/**
	 * Builds a report of missing values, one line per incomplete row under a fixed heading, and
	 * returns an empty string when no row is incomplete. Tax types "1" and "3" require a positive
	 * tax price, type "2" a positive untaxed price, and every row a quote quantity. Zero counts as
	 * missing for prices but not for the quantity.
	 */
	public String fitNullValue(DynamicObjectCollection dynamicObjectsParam) {
		int rowCount = 1;
		DataEntityPropertyCollection properties = dynamicObjectsParam.getDynamicObjectType().getProperties();
		StringBuilder content = new StringBuilder(ResManager.loadKDString("我要报价页签：","QuoToolBatchPlugin_6", "scm-quo-formplugin", new Object[0]));
		String original = content.toString();
		StringBuilder contentRow = new StringBuilder();
		for (DynamicObject dynamicObject : dynamicObjectsParam) {
			// The row buffer is reused, so it is reset before each row.
			contentRow.setLength(0);
			// 拼接第n行
			String headTitle = MessageFormat.format(ResManager.loadKDString("第{0}行","QuoToolBatchPlugin_7", "scm-quo-formplugin", new Object[0]), rowCount);
			contentRow.append(headTitle);
			DynamicProperty taxTypePro = (DynamicProperty) properties.get("taxtype");
			DynamicProperty taxPricePro = (DynamicProperty) properties.get("taxprice");
			DynamicProperty pricePro = (DynamicProperty) properties.get("price");
			DynamicProperty quoteQtyPro = (DynamicProperty) properties.get("quoteqty");
			Object taxType = taxTypePro.getValue(dynamicObject);
			if (("1".equals(taxType)) || ("3".equals(taxType))) {
				Object taxPrice = taxPricePro.getValue(dynamicObject);
				// 含税单价或是含税成交价为空
				if((taxPrice==null) || (BigDecimal.ZERO.compareTo((BigDecimal)taxPrice)>=0)) {
					contentRow.append(MessageFormat.format(ResManager.loadKDString("{0}为空；","QuoToolBatchPlugin_8", "scm-quo-formplugin", new Object[0]), taxPricePro.getDisplayName()));
				}
				
			}
			if (("2".equals(taxType))) {
				Object price = pricePro.getValue(dynamicObject);
				// 不含税单价或是不含税成交价为空
				if((price==null) || (BigDecimal.ZERO.compareTo((BigDecimal)price)>=0)) {
					contentRow.append(MessageFormat.format(ResManager.loadKDString("{0}为空；","QuoToolBatchPlugin_8", "scm-quo-formplugin", new Object[0]), pricePro.getDisplayName()));
				}
			}
			// 报价数量为空
			Object quoteQty = quoteQtyPro.getValue(dynamicObject);
			if (quoteQty == null) {
				contentRow.append(MessageFormat.format(ResManager.loadKDString("{0}为空；","QuoToolBatchPlugin_8", "scm-quo-formplugin", new Object[0]), quoteQtyPro.getDisplayName()));
			}
			// 说明报价不为空
			if (!contentRow.toString().trim().equalsIgnoreCase(headTitle)) {
				content.append(contentRow.replace(contentRow.length() - 1, contentRow.length(), "\n"));
			}
			rowCount++;
		}
		// 如果报价正常则重置content长度
		if (original.equals(content.toString())) {
			content.setLength(0);
		}
		return content.toString();
	}

	/**
	 * Rechecks the inquiry against the database just before pushing. The bill is reloaded by
	 * number, QuoInquiryUtil.verifyQuote must not report succed as "false", and the stored audit
	 * date must be present and not later than auditdate1 loaded into the form. A later stored date
	 * means the bill changed after the page loaded. Only when all checks pass are the current
	 * detail rows pushed.
	 */
	public void toQuote() {
		IDataModel model = this.getModel();
		Object currBillNo = this.getPageCache().get(CURRENT_BILL_NO);
		if (currBillNo != null) {
			DynamicObject inquiryBill = BusinessDataServiceHelper.loadSingle("quo_inquiry",
					"id,billno,bizstatus,turns,auditdate,enddate,entryentity.supentrystatus,entryentity.supplier,entryentity.canshow,entryentity.supentrystatus,entryentity.quoter,entryentity.deadline,entryentity.entryturns",
					new QFilter[] { new QFilter("billno", "=", currBillNo) });
			// A bill number that no longer matches an inquiry ends quoting without a message.
			if (inquiryBill == null) return;
			Map<String, Object> checkMap = QuoInquiryUtil.verifyQuote(inquiryBill);
			if ("false".equals(checkMap.get("succed"))) {
				this.getView().showErrorNotification(checkMap.get("message").toString());
				return;
			}
			Date auditDate = (Date) getModel().getValue("auditdate1");
			Date newAuditDate = inquiryBill.getDate("auditdate");
			if (newAuditDate == null || (auditDate != null && newAuditDate != null && auditDate.compareTo(newAuditDate) < 0)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("该询价单已被修改，请重新刷新该询价单报价信息或重新打开报价助手。", "QuoToolBatchPlugin_26", "scm-quo-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection coll = model.getEntryEntity(DETAIL_ENTRY_ENTITY);
			pushToQuoBill(currBillNo.toString(), coll);
			// 切换到全部页签，全量刷新询价单数据
			focusAllStatusTab();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the quoconfirm prompt raised in quote leads here, and quoting goes ahead only on
		// Yes.
		if ("quoconfirm".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
				toQuote();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "quoquery":
			quoQuery(closedCallBackEvent);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private void quoQuery(ClosedCallBackEvent closedCallBackEvent) {
		// Each returned key replaces the same page-cache entry and becomes a query condition read
		// later, for example org, enddate, material, billno or inquirytitle in
		// assembleQueryFilter, or monthnum in the price loaders. The current bill and the
		// fresh-page flag are cleared, so the reload picks the first matching bill and later tab
		// switches query again.
		IPageCache cache = this.getPageCache();
		Object returnData = closedCallBackEvent.getReturnData();
		if ((null != returnData) && (returnData instanceof Map)) {
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) returnData).entrySet()) {
				cache.remove(entry.getKey());
				// 将查询界面返回的条件参数保存到当前界面
				cache.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
			}
			cache.remove(CURRENT_BILL_NO);
			cache.remove("newToolPage");
			focusAllStatusTab();
		} else {
			return;
		}
	}

	private void openQuoQuery(FormShowParameter param) {
		this.getView().showForm(param);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		// A click on billno in the detail grid opens the row's inquiry bill in view mode. The id
		// is first checked against quo_inquiry, so a missing bill opens nothing.
		EntryGrid grid = (EntryGrid) e.getSource();
		String gridKey = grid.getKey();
		int index = e.getRowIndex();
		String property = e.getFieldName();
		if ("detail_entryentity".equals(gridKey) && "billno".equals(property)) {
			Object id = getModel().getValue("id", index);
			List<Object> idList = QueryServiceHelper.queryPrimaryKeys("quo_inquiry", new QFilter[] { new QFilter("id", "=", id) }, "id", 1);
			if (!idList.isEmpty()) {
				OpenFormUtil.openBillPage(this.getView(), "quo_inquiry", idList.get(0), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
			}
		}
	}

	/**
	 * 批量报价工具单据询价单字段查询
	 * @return
	 */
	protected StringBuilder assembleInquirySelectFields() {
		// Builds the select list for the inquiry query from metadata. The tool form's head
		// properties are matched with suffix "1" against the inquiry head, material entry and
		// supplier entry. The detail entry's properties are matched against the same three levels
		// with no suffix. Both go through InquiryUtil with the extension and blacklist maps.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("quo_quotetool");
		Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
		EntityType detailEntryentity = allEntities.get(DETAIL_ENTRY_ENTITY);
		MainEntityType quoInquiryEntity = EntityMetadataCache.getDataEntityType("quo_inquiry");
		Map<String, EntityType> inquiryEntities = quoInquiryEntity.getAllEntities();
		EntityType materialEntryType = inquiryEntities.get("materialentry");
		EntityType entryEntityType = inquiryEntities.get("entryentity");
		Set<String> selects = new HashSet<>();

		Map<String, String> extMap = getExtMap();
		Map<String, Character> blackListMap = getBlackListMap();

		InquiryUtil.wrapSelectsByEntryPro(dataEntityType.getProperties(), selects, extMap, blackListMap, quoInquiryEntity.getProperties(), "1");
		InquiryUtil.wrapSelectsByEntryPro(dataEntityType.getProperties(), selects, extMap, blackListMap, materialEntryType.getProperties(), "1");
		InquiryUtil.wrapSelectsByEntryPro(dataEntityType.getProperties(), selects, extMap, blackListMap, entryEntityType.getProperties(), "1");
		InquiryUtil.wrapSelectsByEntryPro(detailEntryentity.getProperties(), selects, extMap, blackListMap, quoInquiryEntity.getProperties(), "");
		InquiryUtil.wrapSelectsByEntryPro(detailEntryentity.getProperties(), selects, extMap, blackListMap, materialEntryType.getProperties(), "");
		InquiryUtil.wrapSelectsByEntryPro(detailEntryentity.getProperties(), selects, extMap, blackListMap, entryEntityType.getProperties(), "");

		// These aliased fields are read by name later: entryid and supentryid identify rows, turns
		// and entryturns drive the quoted-tab test, materialname and isdisposable decide the
		// display name, and taxrateid and taxrate may be replaced by the supplier's rate.
		selects.add("turns");
		selects.add("supscope");
		selects.add("isautofillprice");
		selects.add("entryentity.entryturns entryturns");
		selects.add("entryentity.canshow canshow");
		selects.add("entryentity.id supentryid");
		selects.add("materialentry.material.taxrate.id taxrateid");
		selects.add("materialentry.material.taxrate.taxrate taxrate");
		selects.add("materialentry.material.isdisposable isdisposable");
		selects.add("materialentry.materialnametext materialnametext");
		selects.add("materialentry.material.name materialname");
		selects.add("materialentry.id entryid");
		// The set removes duplicate fields but gives no fixed column order, which the readers
		// accept because they look values up by name.
		return new StringBuilder().append(StringUtils.join(selects.toArray(), ","));
	}

	/**
	 * Extension point for subclasses; the base version passes an empty map to InquiryUtil.
	 */
	protected Map<String, String> getExtMap() {
		return new HashMap<>();
	}

	protected Map<String, Character> getBlackListMap() {
		// Names handed to InquiryUtil as the blacklist when the select list is built: quote-side
		// price, quantity, currency, goods and tax-rate columns, plus the price-history constants.
		// Subclasses may return a different map.
		Map<String, Character> blackListMap = new HashMap<>(16);
		blackListMap.put("quotecurr", '1');
		blackListMap.put(QUOTE_QTY, '1');
		blackListMap.put("price", '1');
		blackListMap.put("taxprice", '1');
		blackListMap.put("minorderqty", '1');
		blackListMap.put("purleadday", '1');
		blackListMap.put(LATEST_PRICE, '1');
		blackListMap.put(NEW_PRICE, '1');
		blackListMap.put(MIN_PRICE, '1');
		blackListMap.put(MAX_PRICE, '1');
		blackListMap.put(REF_PRICE, '1');
		blackListMap.put("goods", '1');
		blackListMap.put(GOODS_DESC,'1');
		blackListMap.put("taxrate",'1');
		return blackListMap;
	}

	/**
	 * Copies a query row into the head container. Each column name gets the suffix "1" and is set
	 * only when the container has that field, e.g. billno becomes billno1. For supscope "2", the
	 * supplier column also fills the supplier field that pushToQuoBill later sends; for other
	 * scopes that field keeps its value.
	 */
	public void allotDynamicHeadData(DynamicObject dynamicObject) {
		Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
		String supscope = dynamicObject.getString("supscope");
		Container container = this.getControl(HEAD_ENTRY_ENTITY);
		IDataModel model = this.getModel();
		List<String> proHeadEntity = DynamicObjectUtil.getContainerProperties(container);
		for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
			String key = new StringBuilder(entry.getKey()).append("1").toString();
			Object value = entry.getValue();
			if (proHeadEntity.contains(key)) {
				model.setValue(key, value);
			}
            //供应商信息
            if("2".equals(supscope)) {
                if (key.equals("supplier1")) {
                    model.setValue("supplier", value);
                }
            }
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void allotDynamicEntryData(ArrayList<DynamicObject> currDynamics) {
		// Rebuilds the detail entry from the chosen bill's rows in one batch. Values go into a
		// TableValueSetter row by row, then auto-fill and import data overwrite prices, and only
		// at the end are the rows created. The settlement currency curr1 must already be on the
		// head from allotDynamicHeadData; without it the load stops with an exception.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		EntryGrid grid = (EntryGrid) this.getView().getControl(DETAIL_ENTRY_ENTITY);
		model.deleteEntryData(DETAIL_ENTRY_ENTITY);
		TableValueSetter vs = new TableValueSetter(new String[0]);
		DynamicObject curr=(DynamicObject)this.getModel().getValue("curr1");
		if(curr==null) {
			throw new KDBizException(ResManager.loadKDString("结算币不存在，无法报价。","QuoToolBatchPlugin_12","scm-quo-formplugin",new Object[0]));
		}
		List<String> proEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(DETAIL_ENTRY_ENTITY).getDynamicObjectType());
		int rowCount = 0;
		for (DynamicObject dynamicObject : currDynamics) {
			Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
			for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				// Columns named like a detail property are copied directly. qty also becomes the
				// quote quantity, and the material entry id becomes entryid, the row key that
				// pushToQuoBill and import matching use.
				if (proEntity.contains(key)) {
					vs.set(key, value, rowCount);
				}
				if (proEntity.contains(QUOTE_QTY) && key.equals("qty")) {
					vs.set(QUOTE_QTY, value, rowCount);
				}
				if (proEntity.contains("entryid") && key.equals("materialentry")) {
					vs.set("entryid", value, rowCount);
				}
			}

			//针对一次性商品，商品名称可能为空；此时需要设置默认值；
            boolean isdisposable = dynamicObject.getBoolean("isdisposable");
            // Non-disposable materials always show the material master name. Disposable ones keep
            // their own text unless it is blank, in which case the material name fills in.
            if ((isdisposable && StringUtils.isBlank(dynamicObject.getString("materialnametext"))) || !isdisposable) {
                vs.set("materialnametext", dynamicObject.getString("materialname"), rowCount);
            }
			// Each row starts in the settlement currency with exchange rate 1; auto-fill may
			// replace both.
			vs.set("quotecurr_id", curr.getLong("id"), rowCount);
			vs.set("exrate", 1L, rowCount);
			rowCount++;
		}

		// 明细不为空时自动填充价格
		if(!currDynamics.isEmpty()) {
			// All rows belong to one bill, so the first row supplies the bill number and the
			// auto-fill flag. The service result is read as a map keyed by entry id string.
			String inquiryBillno =	currDynamics.get(0).getString("billno");
			List<String> billNos = new ArrayList<>();
			billNos.add(inquiryBillno);
			Map<String, Map<String, Object>> result = (Map) DispatchServiceHelper.invokeBizService("scm", "quo",
					"IQuoteAutoFillService", "getPriceInfoMap", new Object[] { billNos });
			boolean isAutoFillPrice = currDynamics.get(0).getBoolean("isautofillprice");
			autoFillLatestTaxAndPrice(vs, isAutoFillPrice, result);
		}

		// Import values are applied after auto-fill, so they take precedence over it.
		processImportData(vs);
		grid.selectRows(0);
		model.batchCreateNewEntryRow(DETAIL_ENTRY_ENTITY, vs);
	}

	/**
	 * For each row, looks up the auto-fill result by srcentryid, or by entryid when srcentryid is
	 * empty, and writes tax rate, prices, currency and exchange rate from it. A row whose
	 * newestturns is set and equals the head's turns1 is skipped unless isautofillprice is on. For
	 * example, turns1 "2" and newestturns "2" keep the loaded values when auto-fill is off.
	 */
	private void autoFillLatestTaxAndPrice(TableValueSetter vs, boolean isAutoFillPrice, Map<String, Map<String, Object>> result) {
		String turns = String.valueOf(getModel().getValue("turns1"));
		for (int i = 0; i < vs.getCount(); i++) {
			String srcentryid = (String)vs.get("srcentryid", i);
			if(StringUtils.isEmpty(srcentryid)){
				srcentryid = String.valueOf(vs.get("entryid", i));
			}
			String newestturns =  String.valueOf(vs.get("newestturns", i));
			Map<String, Object> map = result.get(srcentryid);
			if (map != null) {
				if(StringUtils.isNotBlank(newestturns) && StringUtils.equals(turns,newestturns) && !isAutoFillPrice){
					continue;
				}
				vs.set("taxrateid_id", getValue(map.get("taxrateid")), i);
				vs.set("taxrate", getValue(map.get("taxrate")), i);
				vs.set("price", getValue(map.get("price")), i);
				vs.set("taxprice", getValue(map.get("taxprice")), i);
				vs.set("quotecurr_id", getValue(map.get("quotecurr")), i);
				vs.set("exrate", getValue(map.get("exrate")), i);
			}
		}
	}

	/**
	 * Reference objects become their long id to fit the _id fields; other values pass through
	 * unchanged.
	 */
	private Object getValue(Object value){
		if(value instanceof DynamicObject){
			return ((DynamicObject) value).getLong("id");
		}else{
			return value;
		}
	}

	// 加载明细单据对象数据
	@SuppressWarnings("unchecked")
	protected void allotDynamicData(String billNoPar) {
		// One query returns a row per combination of inquiry, supplier entry and material entry,
		// ordered by bill number, supplier and material sequence, so one bill spans many rows. A
		// null billNoPar leaves only the cached conditions in the filter. The rest of the method
		// filters those rows, picks the bill to show, and fills the head, tree, detail entry and
		// price entries in that order.
		DataSet dataSet = QueryServiceHelper.queryDataSet("QuoToolBatchPlugin", "quo_inquiry", assembleInquirySelectFields().toString(), assembleQueryFilter(billNoPar),
				"billno, entryentity.supplier, materialentry.seq asc");
		// Plain objects allow the rows to be filtered in memory and their tax-rate fields
		// overwritten below.
		DynamicObjectCollection billColl = ORM.create().toPlainDynamicObjectCollection(dataSet);
		// 1、过滤页签。全部，已过滤无法报价、超过截止时间的单据。已报价，
		// 报价分轮次后，需要判断是否是当前轮次报的价格，从供应商报价记录的轮次判断
		Set<Long> unquoteBills = new HashSet<>((int) (billColl.size() / 0.75));
		Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
		for (DynamicObject dynamicObject : billColl) {
			if ("1".equals(dynamicObject.getString("supscope")) && supplierMap.containsKey(dynamicObject.getLong("supplier"))) {
				if ("F".equals(dynamicObject.getString("supentrystatus")) || "false".equals(dynamicObject.getString("canshow"))) {
					unquoteBills.add(dynamicObject.getLong("id"));
				}
			}
		}
		// With the round filter on, rows whose newestturns is set but differs from turns are
		// dropped as well.
		Boolean isturnsfilter = (Boolean)getModel().getValue("isturnsfilter");
		billColl.removeIf(bill -> unquoteBills.contains(bill.getLong("id"))
				|| (isturnsfilter && StringUtils.isNotBlank(bill.getString("newestturns")) && !StringUtils.equals(bill.getString("turns"),bill.getString("newestturns"))));
		IPageCache pageCache = this.getPageCache();
		String statusFilter = pageCache.get("statusFilter");
		// A "false" flag skips the tab filter for this one load and then re-arms it, so a bill
		// chosen from the tree or passed in at opening shows regardless of the current tab.
		if ("false".equals(statusFilter)) {
			pageCache.put("statusFilter", "true");
		} else {
			Tab tab = this.getView().getControl(STATUS_TAB);
			String currentTab = tab.getCurrentTab();
			if (STATUS_NOT_QUOTED.equals(currentTab) || STATUS_QUOTED.equals(currentTab)) {
				Set<Long> quotedBills = new HashSet<>((int) (billColl.size() / 0.75));
				for (DynamicObject dynamicObject : billColl) {
					String supentrystatus = dynamicObject.getString("supentrystatus");
					String turns = dynamicObject.getString("turns");
					String entryturns = dynamicObject.getString("entryturns");
					// A bill counts as quoted when one of the user's suppliers has entry status
					// "A" or "B" in the bill's current round, i.e. turns equal to entryturns. A
					// quote from an earlier round leaves the bill unquoted.
					if (supplierMap.containsKey(dynamicObject.getLong("supplier")) && ("A".equals(supentrystatus) || "B".equals(supentrystatus)) && turns.equals(entryturns)) {
						quotedBills.add(dynamicObject.getLong("id"));
					}
				}
				// The STATUS_NOT_QUOTED page keeps only bills without a current-round quote, and
				// STATUS_QUOTED keeps only bills with one. This matches the node remarks
				// built in initAllTreeNodes.
				if (STATUS_NOT_QUOTED.equals(currentTab)) {
					billColl.removeIf(bill -> quotedBills.contains(bill.getLong("id")));
				} else {
					billColl.removeIf(bill -> !quotedBills.contains(bill.getLong("id")));
				}
			}
		}
		// With nothing left, the form is reset to the bare root node, export is disabled and the
		// current bill is forgotten, so quote will ask the user to pick a bill first.
		if (billColl.size() == 0) {
			clearData();
			this.initAllTreeNodes();
			this.getView().showTipNotification(ResManager.loadKDString("未查到相关数据。", "QuoToolBatchPlugin_10", "scm-quo-formplugin", new Object[0]));
			this.getView().setEnable(Boolean.FALSE, new String[] { "barexport" });
			this.getPageCache().remove(CURRENT_BILL_NO);
			return;
		}

		this.getView().setEnable(Boolean.TRUE, new String[] { "barexport" });

		// 查询当前用户的供应商信息
		List<Long> supList = BizPartnerUtil.getSupplierByUserOfBizPartner();
		if (!supList.isEmpty()) {
			QFilter idfilter = new QFilter("id", "=", supList.get(0));
			DynamicObject supplierDO = QueryServiceHelper.queryOne("bd_supplier", "id,group.id,taxrate.id,taxrate.taxrate,paymentcurrency", new QFilter[] { idfilter });
			for (DynamicObject bill : billColl) {
				// 商品没有税率时取供应商的税率
				if ((bill.getLong("taxrateid") == 0L) && (!supList.isEmpty()) && (supplierDO != null)) {
					bill.set("taxrateid", supplierDO.get("taxrate.id"));
					bill.set("taxrate", supplierDO.get("taxrate.taxrate"));
				}
			}
		}
		ArrayList<String> billNos = new ArrayList<>();
		String currBillNo = null;
		ArrayList<Object> firstMaterialIds = new ArrayList<>();
		if (!billColl.isEmpty()) {
			DynamicObject detailObj = billColl.get(0);
			String currentBillNo = pageCache.get(CURRENT_BILL_NO);
            // 存在第一个单据与重新加载数据的单据不一致问题，所以对重新加载数据做个判断重新进行定位
            if ("true".equals(pageCache.get("reload")) && StringUtils.isNotEmpty(currentBillNo)) {
                for (DynamicObject dynamicObject : billColl) {
                    if (dynamicObject.getString("billno").equals(currentBillNo)) {
                        detailObj = dynamicObject;
                        break;
                    }
                }
            }
			// The head shows the chosen bill. Price history is loaded only for the first row's
			// material, and not at all when that material is disposable.
			allotDynamicHeadData(detailObj);
			currBillNo = detailObj.getString("billno");
			boolean isdisposable = detailObj.getBoolean("isdisposable");
			if (!isdisposable) {
				firstMaterialIds.add(detailObj.getLong("material"));
			}
			for (DynamicObject dynamicObject : billColl) {
				String billNoTree = dynamicObject.getString("billno");
				// Bill numbers are collected in query order without duplicates to build the tree.
				if ((null != billNoTree) && (!billNos.contains(billNoTree))) {
					billNos.add(billNoTree);
				}
			}
		}
		String isNodeClick = this.getPageCache().get(IS_TREE_NODE_CLICK);
		// The tree is rebuilt only for loads not started by a node click. The reload flag is
		// removed here, after the tree has used it to keep its focus.
		if ((null == isNodeClick) || isNodeClick.equals("0")) {
			allotDynamicTreeData(billNos);
			this.getPageCache().remove("reload");
		}

		// 加载明细分录数据
		ArrayList<DynamicObject> currDynamics = new ArrayList<>();
		// Rows of the chosen bill repeat once per supplier entry, so each material entry id is
		// taken only from its first row.
		HashSet<Long> loadedEntryIds = new HashSet<>();
		if (currBillNo != null) {
			for (DynamicObject dynamicObject : billColl) {
				Long entryId = dynamicObject.getLong("entryid");
				// 询价单号相同并且物料不相同才允许加载
				if (currBillNo.equals(dynamicObject.getString("billno")) && (!loadedEntryIds.contains(entryId))) {
					currDynamics.add(dynamicObject);
					loadedEntryIds.add(entryId);
				}
			}
		}
		allotDynamicEntryData(currDynamics);
		// Price entries are cleared before reloading so rows from the previous bill do not remain.
		deletePriceEntry();
		allotDynamicQuoPriceData(firstMaterialIds);
		allotDynamicRecPriceData(firstMaterialIds);
		// 调整上一轮报价，依据选择行
		allotPreviousTurnPrice(currDynamics);
	}

	/** 调整上一轮报价，依据选择行
	 *
	 * */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void allotPreviousTurnPrice(ArrayList<DynamicObject> currDynamics) {
		// Fills latestprice on each detail row with the tax price from the highest-round audited
		// quote. Nothing happens for an empty list or for a first-round bill (turns "1" or empty).
		if (currDynamics.isEmpty()) {
			return;
		}
		IDataModel model = this.getModel();

		String turns = currDynamics.get(0).getString("turns");
		if ("".equals(turns) || "1".equals(turns)) {
			return;
		}

		String inquiryBillNo = currDynamics.get(0).getString("billno");
		QFilter filter = new QFilter("inquiryno", "=", inquiryBillNo);
		// Only audited quotes of this inquiry from the user's business partners, with entries in
		// normal status, are considered.
		filter.and("bizpartner", "in", BizPartnerUtil.getBizPartnerIds());
		filter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		filter.and("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal());
		StringBuilder selectFieldsSb = new StringBuilder();
		selectFieldsSb.append(
				"billno,inquiryno,turns,billdate");
		selectFieldsSb.append(',').append("materialentry.srcentryid srcentryid");
		selectFieldsSb.append(',').append("materialentry.taxprice taxprice");
		// Ordering by turnscount descending puts the highest round first, which the first-wins map
		// below relies on.
		String orderBys = "turnscount desc,materialentry.seq asc,materialentry.srcentryid";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getPluginName(), "quo_quote", selectFieldsSb.toString(), new QFilter[] { filter }, orderBys)) {
			Map<String, Object> srcEntryId_taxPriceMap = new HashMap<>();// 源头明细ID：含税单价
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String srcEntryId = row.getString("srcentryid");
				Object taxPrice = row.get("taxprice");

				// For each source entry, only the first tax price in query order, the latest round's, is kept.
				if (null == srcEntryId_taxPriceMap.get(srcEntryId)) {
					srcEntryId_taxPriceMap.put(srcEntryId, taxPrice);
				} // end if
			}
			int rowCount = model.getEntryRowCount(DETAIL_ENTRY_ENTITY);
			for (int i = 0; i < rowCount; i++) {
				// Detail rows are matched by srcentryid when it is present, else by entryid. A row
				// with no match gets null, which clears any earlier value.
				String detailSrcEntryId = (String) model.getValue("srcentryid", i);// 询价单行的源头明细ID
				String entryId = "";
				if (null != detailSrcEntryId && detailSrcEntryId.trim().length() > 0) {
					entryId = detailSrcEntryId;
				} else {
					Object entryIdObj = model.getValue("entryid", i);
					if (null != entryIdObj) {
						entryId = entryIdObj.toString();
					} // end if
				} // end if
				model.setValue(LATEST_PRICE, srcEntryId_taxPriceMap.get(entryId), i);
			} // end for
		}
	}

	// 加载单据分组数据
	protected void allotDynamicTreeData(ArrayList<String> billNos) {
		// Replaces the tree with the root and one child per bill number, using the bill number as
		// both node id and label. Focus goes to the first bill, or to the current bill when
		// reloading and it is still in the list. The focused id is stored as the current bill, so
		// this method also decides which bill quote acts on.
		TreeView treeView = (TreeView) this.getControl("treeviewap");
		initAllTreeNodes();
		IPageCache cache = this.getPageCache();
		String currentBillNo = cache.get(CURRENT_BILL_NO);
		List<TreeNode> treeNodes = new ArrayList<>(billNos.size());
		int currentIndex = -1;// 当前选中节点的索引
		for (int i = 0; i < billNos.size(); i++) {
			String number = billNos.get(i);
			treeNodes.add(new TreeNode("0", number, number));
			if (number.equals(currentBillNo)) {
				currentIndex = i;
			}
		}
		treeView.addNodes(treeNodes);
		if (treeNodes.size() > 0) {
			TreeNode treeNode;
			if ("true".equals(cache.get("reload")) && (currentIndex != -1)) {
				treeNode = treeNodes.get(currentIndex);
			} else {
				treeNode = treeNodes.get(0);
			}
			treeView.focusNode(treeNode);
			cache.put(CURRENT_BILL_NO, treeNode.getId());
		} else {
			cache.remove(CURRENT_BILL_NO);
		}
		treeView.expand("0");
	}

	// 加载最近采购订单价格信息
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void allotDynamicRecPriceData(ArrayList<Object> materialIds) {
		// Loads up to 20 audited purchase orders of the user's suppliers that contain the given
		// materials, newest first, into the recent-price entry. The start date comes from DateUtil
		// with 5 when monthnum is not cached, else with monthnum minus one; monthnum "6" gives the
		// same 5 as the default.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		Date date = TimeServiceHelper.now();
		String monthNum = this.getPageCache().get("monthnum");
		// 查询有权限的供应商
		QFilter orderFilter = new QFilter("supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner());
		// 查询最近月份内的价格
		QFilter commonFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		commonFilter.and(new QFilter("materialentry.material", "in", materialIds));
		if ((null == monthNum) || monthNum.trim().isEmpty()) {
			commonFilter.and(new QFilter("billdate", ">=", DateUtil.getPreviousSomeMonthStingDate(date, 5)));
		} else {
			commonFilter.and(new QFilter("billdate", ">=", DateUtil.getPreviousSomeMonthStingDate(date, Integer.parseInt(monthNum) - 1)));
		}
		orderFilter.and(commonFilter);

		StringBuilder selectFields = new StringBuilder().append("id").append(',').append("billno").append(',').append("billdate").append(',').append("curr").append(',')
				.append("supplier").append(',').append("materialentry").append('.').append("material").append(" material").append(',').append("materialentry").append('.')
				.append("materialdesc").append(" materialdesc").append(',').append("materialentry").append('.').append("taxrate").append(" taxrate").append(',').append("materialentry")
				.append('.').append("price").append(" price").append(',').append("materialentry").append('.').append("taxprice").append(" taxprice").append(',').append("materialentry")
				.append('.').append("qty").append(" qty").append(',').append("materialentry").append('.').append("unit").append(" unit").append(',').append("materialentry").append('.')
				.append("taxamount").append(" taxamount").append(',').append("materialentry").append('.').append("taxrateid").append(" taxrateid");
		TableValueSetter vs = new TableValueSetter(new String[0]);
		int rowCount = 0;
		DataEntityPropertyCollection properties = model.getEntryEntity(RECENT_PRICE_ENTITY).getDynamicObjectType().getProperties();
		try (DataSet orderDataSet = QueryServiceHelper.queryDataSet(getPluginName(), "pur_order", selectFields.toString(), new QFilter[] { orderFilter }, "billdate desc,billno", 20)) {
			String[] fieldNames = orderDataSet.getRowMeta().getFieldNames();
			while (orderDataSet.hasNext()) {
				Row row = orderDataSet.next();
				for (String field : fieldNames) {
					// Each returned column lands in the entry field of the same name plus "3" when
					// such a field exists, e.g. taxprice goes to taxprice3; other columns are
					// dropped.
					String proKey = new StringBuilder(field).append("3").toString();
					if (properties.containsKey(proKey)) {
						vs.set(proKey, row.get(field), rowCount);
					}
				}
				rowCount++;
			}
		}
		model.batchCreateNewEntryRow(RECENT_PRICE_ENTITY, vs);
	}

	// 加载历史报价信息
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void allotDynamicQuoPriceData(ArrayList<Object> materialIds) {
		// Same pattern for quotes: up to 20 audited quo_quote bills of the user's suppliers that
		// contain the given materials, with turnscount aliased as turns, written to fields with
		// the suffix "4".
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		Date date = TimeServiceHelper.now();
		String monthNum = this.getPageCache().get("monthnum");
		QFilter qFilter = new QFilter("supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner());
		qFilter.and(new QFilter("materialentry.material", "in", materialIds));
		if ((null == monthNum) || monthNum.trim().isEmpty()) {
			qFilter.and(new QFilter("billdate", ">=", DateUtil.getPreviousSomeMonthStingDate(date, 5)));
		} else {
			qFilter.and(new QFilter("billdate", ">=", DateUtil.getPreviousSomeMonthStingDate(date, Integer.parseInt(monthNum) - 1)));
		}
		qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		StringBuilder selectFields = new StringBuilder().append("id").append(',').append("billno").append(',').append("billdate").append(',').append("curr").append(',')
				.append("supplier").append(',').append("turnscount turns").append(',').append("materialentry").append('.').append("material").append(" material").append(',')
				.append("materialentry").append('.').append("materialdesc").append(" materialdesc").append(',').append("materialentry").append('.').append("taxrate").append(" taxrate").append(',')
				.append("materialentry").append('.').append("price").append(" price").append(',').append("materialentry").append('.').append("taxprice").append(" taxprice").append(',')
				.append("materialentry").append('.').append("qty").append(" qty").append(',').append("materialentry").append('.').append("result").append(" result").append(',').append("materialentry")
				.append('.').append("unit").append(" unit").append(',').append("materialentry").append('.').append("taxamount").append(" taxamount").append(',').append("materialentry").append('.')
				.append("taxrateid").append(" taxrateid");

		TableValueSetter vs = new TableValueSetter(new String[0]);
		DataEntityPropertyCollection properties = model.getEntryEntity(QUOTE_PRICE_ENTITY).getDynamicObjectType().getProperties();
		int rowCount = 0;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getPluginName(), "quo_quote", selectFields.toString(), new QFilter[] { qFilter }, "billdate desc,billno", 20)) {
			String[] fieldNames = dataSet.getRowMeta().getFieldNames();
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				for (String field : fieldNames) {
					String proKey = new StringBuilder(field).append("4").toString();
					if (properties.containsKey(proKey)) {
						vs.set(proKey, row.get(field), rowCount);
					}
				}
				rowCount++;
			}
		}
		model.batchCreateNewEntryRow(QUOTE_PRICE_ENTITY, vs);
	}

	// 询价单查询的过滤条件
	protected QFilter[] assembleQueryFilter(String inquiryBillNo) {
		// Builds the single filter for the inquiry query: audited bills in enrolment status,
		// limited to the purchasing orgs the user may view when that list is not null, then
		// narrowed by the conditions that quoQuery cached. Bill number and title use like, and the
		// title is wrapped in wildcards on both sides. Org and material are parsed as long ids.
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		filter.and("bizstatus", "=", BizStatusEnum.ENROLMENT.getVal());
		// 只查询有权限的采购组织下的询价单
		List<Long> quoInquiryPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("quo_inquiry");
		if (Objects.nonNull(quoInquiryPermissionOrgs)) {
			filter.and("org", "in", quoInquiryPermissionOrgs);
		}
		IPageCache cache = this.getPageCache();
		String purOrg = cache.get("org");
		if ((null != purOrg) && (!purOrg.isEmpty())) {
			filter.and("org", "=", Long.valueOf(Long.parseLong(purOrg)));
		}
		// 使用结束时间
		String endDate = cache.get("enddate");
		// The end date caps supplier and bill deadlines in the helper filters; an empty or missing
		// value leaves them open-ended.
		Date endTime = null;
		if ((null != endDate) && (!endDate.isEmpty())) {
			endTime = DateUtil.string2date(endDate, null);
		}
		// 存货档案条件值
		String material = cache.get("material");
		if ((null != material) && (!material.isEmpty())) {
			filter.and("materialentry.material", "=", Long.valueOf(Long.parseLong(material)));
		}
		// 询价单号
		String billNo = cache.get("billno");
		if ((null != billNo) && (!billNo.trim().isEmpty())) {
			filter.and("billno", "like", billNo);
		}
		// 询价单标题，使用like
		String inquiryTitle = cache.get("inquirytitle");
		if ((null != inquiryTitle) && (!inquiryTitle.trim().isEmpty())) {
			filter.and("quotetitle", "like", '%' + inquiryTitle + '%');
		}
		// The user's suppliers are split by status value 1, and the split decides which scope
		// rules apply below.
		Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
		List<Long> enableSupplier = new ArrayList<>(supplierMap.size());
		for (Map.Entry<Long, Integer> entry : supplierMap.entrySet()) {
			if (entry.getValue() == 1) {
				enableSupplier.add(entry.getKey());
			}
		}

		// 1、全量询价单
		// （1）当前时间小于询价单的截止时间
		// （2）当前时间小于该供应商报价明细的截止时间
		// 2、定向询价单
		// （1）当前时间小于对应供应商的报价明细截止时间
		Date sysDate = TimeServiceHelper.now();
		// When none of the user's suppliers has status 1, only bills that list one of them in a
		// supplier entry not in status "F" are kept, with no deadline test. Otherwise scope "1"
		// bills pass by the round rules in getSupplierFilter. Scope "2" bills need a visible,
		// non-"F" entry for one of the suppliers, with a deadline still ahead.
		if (enableSupplier.isEmpty()) {
			filter.and(new QFilter("entryentity.supplier", "in", new ArrayList<>(supplierMap.keySet())).and("entryentity.supentrystatus", "!=", "F"));
		} else {
			filter.and(new QFilter("supscope", "=", "1")
					.and(getSupplierFilter(sysDate, endTime, supplierMap, true).or(getSupplierFilter(sysDate, endTime, supplierMap, false)))
					.or(new QFilter("supscope", "=", "2").and("entryentity.supplier", "in", supplierMap.keySet()).and("entryentity.supentrystatus", "!=", "F")
							.and("entryentity.canshow", "=", Boolean.TRUE).and(getAbleQuoteEntryFilter(supplierMap, sysDate, endTime))));
		}
		// A given bill number adds an exact match on top of any like condition from the cache.
		if (inquiryBillNo != null) {
			filter.and("billno", "=", inquiryBillNo);
		}
		return new QFilter[] { filter };
	}

	// 全量：首轮按供应商报价明细或单据截止时间过滤；其余轮次只按供应商报价明细过滤。
	private QFilter getSupplierFilter(Date sysDate, Date endDate, Map<Long, Integer> supplierMap, boolean firstTurn) {
		// In the first round, a bill without a usable supplier entry still qualifies through its
		// own end date; later rounds need the supplier entry.
		QFilter qFilter = null;
		if (firstTurn) {
			qFilter = new QFilter("turns", "=", "1");
			qFilter.and(getAbleQuoteEntryFilter(supplierMap, sysDate, endDate).or(getAbleQuoteWithoutEntryFilter(supplierMap, sysDate, endDate)));
		} else {
			qFilter = new QFilter("turns", "!=", "1");
			qFilter.and(getAbleQuoteEntryFilter(supplierMap, sysDate, endDate));
		}
		return qFilter;
	}

	// 供应商记录存在的情况下，当前时间小于供应商记录的报价截止时间，且不晚于查询的结束时间
	private QFilter getAbleQuoteEntryFilter(Map<Long, Integer> supplierMap, Date sysDate, Date endDate) {
		// Requires a supplier entry for one of the user's suppliers whose deadline is after now
		// and, when an end date is given, not after it.
		QFilter qFilter = new QFilter("entryentity.supplier", "in", new ArrayList<>(supplierMap.keySet()));
		qFilter.and("entryentity.deadline", ">", sysDate);// 大于当前时间
		qFilter.and("entryentity.deadline", ">", sysDate);// 大于当前时间
		if (endDate != null) {
			qFilter.and("entryentity.deadline", "<=", endDate);
		}
		return qFilter;
	}

	// 供应商记录不存在的情况下，当前时间小于单据的截止时间
	private QFilter getAbleQuoteWithoutEntryFilter(Map<Long, Integer> supplierMap, Date sysDate, Date endDate) {
		// The bill's own end date must be in the future and, if an end date is given, not after
		// it. The supplier entry must belong to another supplier or have no status.
		QFilter qFilter = new QFilter("enddate", ">", sysDate);// 大于当前时间
		if (endDate != null) {
			qFilter.and("enddate", "<=", endDate);
		}
		qFilter.and(new QFilter("entryentity.supplier", "not in", new ArrayList<>(supplierMap.keySet())).or(QFilter.isNull("entryentity.supentrystatus")));
		return qFilter;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Clicking a detail row replaces both price-history entries with data for that row's
		// material. For a disposable material they are only cleared, and a row without material
		// changes nothing.
		RowClickEventListener.super.entryRowClick(evt);
		int rowIndex = evt.getRow();
		EntryGrid inquiryGrid = (EntryGrid) evt.getSource();
		if (DETAIL_ENTRY_ENTITY.equals(inquiryGrid.getEntryKey())) {
			DynamicObject row = this.getModel().getEntryRowEntity(DETAIL_ENTRY_ENTITY, rowIndex);
			DynamicObject material = row != null ? row.getDynamicObject("material") : null;
			if (null != material) {
				ArrayList<Object> materialIds = new ArrayList<>(1);
				boolean isdisposable = material.getBoolean("isdisposable");
				deletePriceEntry();
				if (!isdisposable) {
					materialIds.add(material.getPkValue());
					allotDynamicRecPriceData(materialIds);
					allotDynamicQuoPriceData(materialIds);
				}
			}
		}
	}

	/**
	 * Clears both price-history entries, leaving the detail entry and head untouched.
	 */
	private void deletePriceEntry() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.deleteEntryData(RECENT_PRICE_ENTITY);
		model.deleteEntryData(QUOTE_PRICE_ENTITY);
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
	}

	/*
	 * 报价工具引入事件，按引入数据的询价单号重新加载数据
	 */
	@Override
	public void afterUpload(UploadEvent evt) {
		// Reads the import rows cached under importData, uses the first row's inquiryNo as the
		// billno query condition, and switches to or reloads the all tab. processImportData can
		// then apply the rows when the detail entry is next rebuilt. The loading mask is hidden in
		// finally on every path, including the early return for empty data.
		try {
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在引入中","QuoToolBatchPlugin_11", "scm-quo-formplugin", new Object[0])));
			IPageCache pageCache = this.getPageCache();
			String importDataStr = pageCache.get("importData");
			if (StringUtils.isEmpty(importDataStr)) {
				log.error("引入数据为空");
				return;
			}
			// 存入JA数组
			JSONArray importDataJa = JSONArray.fromObject(importDataStr);
			// Only the first import row is consulted here; the rest are read in processImportData.
			if (importDataJa.size() > 0) {
				String inquiryNo = JSONObject.fromObject(importDataJa.get(0)).getString("inquiryNo");
				pageCache.put(IS_TREE_NODE_CLICK, "0");
				pageCache.put("billno", inquiryNo);
				pageCache.remove("newToolPage");
				focusAllStatusTab();
			}
		} finally {
			this.getView().hideLoading();
		}

	}

	/**
	 * 解析报价工具引入的数据
	 */
	@SuppressWarnings("unchecked")
	public void processImportData(TableValueSetter vs) {
		// Applies cached import rows to the detail rows being built, matched by entryid. Nothing
		// is applied when the import's inquiry number differs from billno1, and the cached data
		// stays in place.
		String importDataStr = this.getPageCache().get("importData");
		Map<String, JSONObject> entryIdJoMap = new HashMap<>();
		if (!StringUtils.isEmpty(importDataStr)) {
			// 存入JA数组
			JSONArray importDataJa = JSONArray.fromObject(importDataStr);

			if (importDataJa == null || importDataJa.isEmpty()) {
				return;
			}
			// 校验询价单号是否一致
            String currInquiryNo = (String) this.getModel().getValue("billno1");
            String importInquiryNo = "";
            for (int i = 0; i < importDataJa.size(); i++) {
                JSONObject jo = importDataJa.getJSONObject(i);
                // The first row with a non-empty inquiryNo names the import. Every row is indexed
                // by its entryid, and a later duplicate entryid replaces an earlier one.
                if (StringUtils.isEmpty(importInquiryNo)) {
                    importInquiryNo = jo.getString("inquiryNo");
				}
				entryIdJoMap.put(jo.getString("entryid"), jo);
			}
			if (!importInquiryNo.equals(currInquiryNo)) {
				return;
			}
			// 获取报价税种
			String taxType = (String) this.getModel().getValue("taxtype1");
			DynamicObject curr=(DynamicObject)this.getModel().getValue("curr1");
			// Price conversion needs the currency's price precision, so a missing settlement
			// currency stops the import with an exception.
			if(curr==null) {
				throw new KDBizException(ResManager.loadKDString("结算币不存在，无法报价。","QuoToolBatchPlugin_12","scm-quo-formplugin",new Object[0]));
			}
			StringBuilder sb = new StringBuilder();
			// 遍历明细数据，从引入数据取值，符合条件才赋值
			for (int i = 0; i < vs.getCount(); i++) {
				// String.valueOf makes the numeric entryid comparable with the string keys built
				// from the import.
				String entryid = String.valueOf(vs.get("entryid", i));
				JSONObject importDataJo = entryIdJoMap.get(entryid);
				if (null != importDataJo) {
					if (importDataJo.containsKey("quoprice")) {
						String quoprice = importDataJo.getString("quoprice");
						if (this.validateQuoPrice(quoprice, curr, i, sb)) {
							// 获取行上的税率用来计算；
							Object taxrate = vs.get("taxrate", i);
							// A missing tax rate counts as zero for the conversion.
							BigDecimal rate = BigDecimal.ZERO;
							if (taxrate != null) {
								rate = new BigDecimal(taxrate.toString());
							}
							// For the two in-tax types, the imported figure is the tax-included
							// price and the untaxed price is derived. For the ex-tax type, it is
							// the untaxed price and the tax-included one is derived. Derived
							// values go through CalculateUtils at the currency's price precision,
							// and any other tax type leaves the row's prices as they are.
							if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
								// 根据含税单价计算出不含税单价
								BigDecimal price = CalculateUtils.calPrice(new BigDecimal(quoprice),
										rate,curr.getInt("priceprecision"));
								vs.set("price", price, i);
								vs.set("taxprice", quoprice, i);
							}
							else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
								BigDecimal price = CalculateUtils.calPriceIsPriceInTax(new BigDecimal(quoprice),
										rate,curr.getInt("priceprecision"));
								vs.set("price", price, i);
								vs.set("taxprice", quoprice, i);
							}
							// 根据不含税单价计算出含税单价
							else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
								BigDecimal taxPrice = CalculateUtils.calTaxPrice(new BigDecimal(quoprice),
										rate,curr.getInt("priceprecision"));
								vs.set("price", quoprice, i);
								vs.set("taxprice", taxPrice, i);
							}
						} else {
							// 对不合格的数据不处理
							importDataJa.remove(importDataJo);
						}
					}
					// 设置备注列
					if (importDataJo.containsKey("note")) {
						String note = importDataJo.getString("note");
						if (this.validateNote(note, i, sb)) {
							vs.set("note", note, i);
						} else {
							importDataJa.remove(importDataJo);
						}

					}
					// Matched rows leave the map, so afterwards it holds only import rows whose
					// entryid matched no detail row.
					entryIdJoMap.remove(entryid);
				}
			}
            // Those unmatched rows are dropped from the array and their seq values listed in the
            // message. For example, unmatched rows with seq 4 and 7 are reported as one set
            // containing 4 and 7.
            importDataJa.removeAll(entryIdJoMap.values());
            // 提示行号匹配不到数据
            if (entryIdJoMap.size() > 0) {
                Set<String> rowSet = new HashSet<>();
                entryIdJoMap.forEach((key, jo) -> {
                    rowSet.add((jo).getString("seq"));
                });
                sb.append(String.format(ResManager.loadKDString("Excel中第%s行没匹配到数据。", "QuoToolBatchPlugin_20", "scm-quo-formplugin", new Object[0]) + "\r\n", rowSet));
            }
			// The pruned array, without invalid and unmatched rows, is written back only when
			// there are messages; otherwise the cache keeps the original string.
			if (sb.length() > 0) {
				this.getView().showMessage(ResManager.loadKDString("数据引入有误","QuoToolBatchPlugin_13", "scm-quo-formplugin", new Object[0]), sb.toString(), MessageTypes.Default);
				this.getPageCache().put("importData", importDataJa.toString());
			}
		}
	}
	/**
	 * Accepts null or a note of up to 255 characters. A longer note adds a message with row number
	 * i+1 and is rejected.
	 */
	protected boolean validateNote(String note, int i, StringBuilder sb) {
		if(note!=null && note.length()>255) {
			sb.append(String.format(ResManager.loadKDString("第%d行备注长度超过最大长度255。", "QuoToolBatchPlugin_14", "scm-quo-formplugin", new Object[0]) + "\r\n", i + 1));
			return false;
		}
		return true;
	}
	/**
	 * An empty price, or one that ValidateMatchUtil does not accept as a number, is rejected with
	 * a message. A number with more decimals than the settlement currency's price precision only
	 * adds a message and is still accepted. For example, "12.345" with precision 2 has three
	 * decimals, so it is reported and applied.
	 */
	protected boolean validateQuoPrice(String quoprice, DynamicObject curr, int i, StringBuilder sb) {
		if (StringUtils.isEmpty(quoprice)) {
			sb.append(String.format(ResManager.loadKDString("第【%1$s】行%2$s为空。%3$s", "QuoToolBatchPlugin_17", "scm-quo-formplugin", new Object[0]), i + 1, this.getQuoPriceName(), "\r\n"));
			return false;
		} else {
			if (ValidateMatchUtil.isDouble(quoprice)) {
				if (quoprice.split("\\.").length == 2) {
					int currPrecision = curr.getInt("priceprecision");
					if (quoprice.split("\\.")[1].length() > currPrecision) {
						sb.append(String.format(ResManager.loadKDString("第%1$s行%2$s【%3$s】超过结算币别的精度【%4$s】。%5$s", "QuoToolBatchPlugin_15", "scm-quo-formplugin", new Object[0]),
								i + 1, this.getQuoPriceName(), quoprice, currPrecision, "\r\n"));
					}
				}
				return true;
			} else {
				// 包含特殊字符的，提示不符合
				sb.append(String.format(ResManager.loadKDString("第【%1$s】行%2$s【%3$s】包含特殊字符、空格、英文或汉字。%4$s", "QuoToolBatchPlugin_16", "scm-quo-formplugin", new Object[0]), i + 1, this.getQuoPriceName(),
						quoprice, "\r\n"));
				return false;
			}
		}
	}

	/**
	 * Labels the imported price in messages: taxtype1 "2" uses the plain quote label, and any
	 * other or missing value the tax-included label, the same split checkQuo uses.
	 */
	protected String getQuoPriceName() {
		Object taxtype = this.getModel().getValue("taxtype1");
		if (taxtype != null && "2".equals(taxtype.toString())) {
			return ResManager.loadKDString("报价","QuoToolBatchPlugin_18", "scm-quo-formplugin", new Object[0]);
		}
		return ResManager.loadKDString("含税报价","QuoToolBatchPlugin_19", "scm-quo-formplugin", new Object[0]);
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		// Switching tabs reloads with the cached query conditions and rebuilds the tree, unless
		// the page has not loaded any bill yet. A pending "false" status flag skips the tab filter
		// for that load.
		IPageCache pageCache = this.getPageCache();
		if (!"true".equals(pageCache.get("newToolPage"))) {
			pageCache.put(IS_TREE_NODE_CLICK, "0");
			allotDynamicData(null);
		}
	}

	// 定位到全部页签
	private void focusAllStatusTab() {
		// If the all tab is already current, the data is reloaded here; otherwise the tab is only
		// activated and this method starts no reload.
		Tab tab = this.getView().getControl(STATUS_TAB);
		if (tab != null) {
			if (STATUS_ALL.equals(tab.getCurrentTab())) {
				allotDynamicData(null);
			} else {
				tab.activeTab(STATUS_ALL);
			}
		}
	}

	/**
	 * Names that pushToQuoBill either sets explicitly, sends through putMultCurrencyInfo, or keeps
	 * out of the push; every other detail property is copied as an extra field. A new set is built
	 * on each call, which happens once per pushed row.
	 */
	private static Set<String> initStandardProp() {

		Set<String> set = new HashSet<>(64);
		set.add("billno");

		set.add("material");
		set.add("materialnametext");
		set.add(MATERIAL_CODE);
		set.add(MATERIAL_MODEL);
		set.add("materialdesc");
		set.add("unit");
		set.add("qty");
		set.add("quotecurr");
		set.add(QUOTE_QTY);
		set.add("taxrateid");
		set.add("taxrate");
		set.add("price");
		set.add("exrate");
		set.add("taxprice");
		set.add("minorderqty");
		set.add("purleadday");
		set.add("note");
		set.add("entryrcvorg");
		set.add(LATEST_PRICE);
		set.add(NEW_PRICE);
		set.add(MIN_PRICE);
		set.add(MAX_PRICE);
		set.add(REF_PRICE);

		set.add("taxtype");
		set.add("materialname");
		set.add("goods");
		set.add(GOODS_NAME);
		set.add(GOODS_MODEL);
		set.add(GOODS_DESC);

		set.add("id");
		set.add("entryid");
		set.add(PRI_BILLNO);
		set.add("srcentryid");
		return set;
	}
}
