/*
 * Lists the bidding projects a supplier user may see and opens the bidding hall for the one
 * chosen. On new data and on the refresh operation, getBidBillData queries audited quo_bidbill
 * headers filtered by status, the user's suppliers and permitted orgs. setBidBillInfo then writes
 * them as entryentity rows, one row per bill number. Clicking a hyperlink in that grid loads the
 * supplier entries of the matching sou_bidbill and picks the current user's enrolled entry. It
 * then runs the enrollment, org permission, qualification, deposit and status checks in that order
 * before opening a hall form.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 选择招投标（表单插件）
 *
 */
public class QuoSelectBidBillPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
	/**
	 * Entry key passed to DynamicObjectUtil for entry fields, so query rows come back flattened
	 * with one row per supplier entry.
	 */
	private static final String SUPQUOENTRY = "supquoentry";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		IFormView view = this.getView();
		EntryGrid entryGrid = view.getControl("entryentity");
		// Without this listener, hyperLinkClick never fires for the grid.
		entryGrid.addHyperClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObjectCollection bidBillObjs = getBidBillData();//查询招投标数据
		setBidBillInfo(bidBillObjs);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (operateKey) {
		case "refresh":
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			model.deleteEntryData("entryentity");
			//重新查询列表并显示
			DynamicObjectCollection bidBillObjs = getBidBillData();//查询招投标数据
			setBidBillInfo(bidBillObjs);
			break;
		default:
			break;
		}
	}

	/**查询招投标数据
	 */
	private DynamicObjectCollection getBidBillData() {
		Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
		List<Long> enableSupplier = new ArrayList<>(supplierMap.size());
		for(Map.Entry<Long,Integer> entry : supplierMap.entrySet()) {
			// A map value of 1 marks an enabled supplier; all keys, enabled or not, still feed the
			// supplier filter below.
			if(entry.getValue() == 1) {
				enableSupplier.add(entry.getKey());
			}
		}
		QFilter status = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal());
		QFilter bidstatus = new QFilter("bidstatus", QCP.not_equals, BidStatusEnum.ENROLMENT.getVal());
		QFilter bidstatus2 = new QFilter("bidstatus", QCP.not_equals, " ");
		QFilter entrysupplier = null;
		// With no enabled supplier, only bills whose supplier entries include one of the user's
		// suppliers match. Otherwise bills of biztype "1" match regardless of supplier, and other
		// bills still need such an entry.
		if(enableSupplier.isEmpty()) {
			entrysupplier = new QFilter("supquoentry.entrysupplier", QCP.in, new HashSet<>(supplierMap.keySet()));
		}else {
			entrysupplier = new QFilter("biztype", QCP.equals, "1").or(
					new QFilter("biztype", QCP.not_equals, "1")
					.and(new QFilter("supquoentry.entrysupplier", QCP.in,new HashSet<>(supplierMap.keySet()))));
		}
		// Restricts results to the orgs where the user holds the given permission item on
		// quo_bidbill.
		List<Long> orgIdList = PermissionServiceHelper.getAllPermissionOrgs(Long.valueOf(RequestContext.get().getUserId()),
				null, "quo_bidbill", "47150e89000000ac");
		
		// Filtering on a supplier entry field can return one row per matching entry, so a bill may
		// appear several times; ordering by opendate then billno keeps those repeats adjacent for
		// setBidBillInfo.
		return QueryServiceHelper.query("quo_bidbill",
				"billno,name,opendate,id,bidstatus", 
				new QFilter[] {status, bidstatus, bidstatus2, entrysupplier, 
						new QFilter("org", QCP.in, orgIdList)}, 
				"opendate desc,billno");
	}
	
	/**
	 * 设置招投标信息
	 * 按单据编号去重后批量创建分录行
	 */
	private void setBidBillInfo(DynamicObjectCollection bidBillObjs) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TableValueSetter ts = new TableValueSetter();
		int i = 0;
		model.deleteEntryData("entryentity");
		// An empty result leaves the grid cleared.
		if (bidBillObjs.size() == 0) {
			return;
		}else {
			DynamicObject row = bidBillObjs.get(0);
			// Properties are resolved once from the first row's type and read with getValueFast
			// for every row, which relies on all query rows sharing that type.
			IDataEntityProperty bidBillNameProperty = row.getDynamicObjectType().getProperties().get("name");
			IDataEntityProperty openDateProperty = row.getDynamicObjectType().getProperties().get("opendate");
			IDataEntityProperty bidStatusProperty = row.getDynamicObjectType().getProperties().get("bidstatus");
			String lastBillno = null;
			String billno = null;
			for (DynamicObject bidBillObj : bidBillObjs) {
				billno = bidBillObj.getString("billno");
				// A row is skipped only when its bill number equals the previous row's, so
				// duplicates are removed only when adjacent, and a null bill number always
				// produces a row. Example: A, A, B yields rows A and B at indexes 0 and 1.
				if (billno == null || !billno.equals(lastBillno)) {
					Object bidStatus = bidStatusProperty.getValueFast(bidBillObj);
					// The raw status code is shown as the enum's display name.
					BidStatusEnum bidStatusEnum = BidStatusEnum.fromVal(bidStatus.toString());
					ts.set("billno", billno, i);
					ts.set("billname", bidBillNameProperty.getValueFast(bidBillObj), i);
					ts.set("opendate", openDateProperty.getValueFast(bidBillObj), i);
					ts.set("bidstatus", bidStatusEnum.getName(), i);
					ts.set("bidbillid", bidBillObj.getLong("id"), i);
					lastBillno = billno;
					i++;
				}
			}
			// Rows collected in the TableValueSetter are created in one batch call.
			model.batchCreateNewEntryRow("entryentity", ts);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
		EntryGrid grid = (EntryGrid) hyperLinkEvent.getSource();
		String gridKey = grid.getKey();
		// The row index comes from the event, so the bidbillid stored by setBidBillInfo identifies
		// the bill.
		DynamicObject selectedObj = grid.getModel().getEntryRowEntity(gridKey, hyperLinkEvent.getRowIndex());
		IFormView view = this.getView();
		if (selectedObj != null) {
			long bidBillId = selectedObj.getLong("bidbillid");
			String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
			selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", SUPQUOENTRY, false);
			DynamicObjectCollection souBidBillRows = QueryServiceHelper.query("sou_bidbill", selectFields,
						new QFilter[] { new QFilter("id", QCP.equals, bidBillId) });

			// Every later check receives this entry. A null entry fails checkUserIsEnroll first,
			// so the user sees the enrollment message rather than the permission one.
			DynamicObject supEntryRow = getCurrUserQuoSupEntry(souBidBillRows);
			if (!checkUserIsEnroll(supEntryRow)) {
				view.showMessage(ResManager.loadKDString("您尚未报名参与该项目的竞价，请到“竞价查询”中进行报名。", "QuoSelectBidBillPlugin_0", "scm-quo-formplugin", new Object[0]));
				return;
			}

			if (!checkHasOrgPerm(supEntryRow)) {
				view.showErrorNotification(ResManager.loadKDString("无“请选择竞价项目”的“查询”权限，请联系管理员。", "QuoSelectBidBillPlugin_4",
						"scm-quo-formplugin", new Object[0]));
				return;
			}

			if (!isQualify(supEntryRow)) {
				view.showMessage(ResManager.loadKDString("资审未通过无法进入竞价大厅。", "QuoSelectBidBillPlugin_1", "scm-quo-formplugin", new Object[0]));
				return;
			}

			if (!checkIsRecDeposit(supEntryRow)) {
				view.showMessage(
						ResManager.loadKDString("很遗憾，未缴纳保证金无法进入竞价大厅。", "QuoSelectBidBillPlugin_2", "scm-quo-formplugin", new Object[0]));
				return;
			}


			// 报名中、已资审、报名截止状态的项目不能进入竞价大厅
			String bidStatus = supEntryRow.getString("bidstatus");

			// Checked last, on the status read from the user's entry row.
			if (BidStatusEnum.ENROLMENT.getVal().equals(bidStatus)
					|| BidStatusEnum.BEENEXAMINED.getVal().equals(bidStatus)
					|| BidStatusEnum.DEADLINE.getVal().equals(bidStatus)) {
				view.showMessage(ResManager.loadKDString("项目状态为报名中，报名截止或已资审的无法进入竞价大厅。", "QuoSelectBidBillPlugin_3",
						"scm-quo-formplugin", new Object[0]));
				return;
			}

			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("bidBillId", bidBillId);
			String quotemode = supEntryRow.getString("quotemode");
			// Quote mode "2" opens the per-entry hall, and any other value, including null, opens
			// quo_bidhall; both receive bidBillId in the parameter map.
			if(StringUtils.equals(quotemode, "2")) {
				view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidhallbyentry", paramMap, null, ShowType.MainNewTabPage));
			}else {
		        view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidhall", paramMap, null, ShowType.MainNewTabPage));
			}
		}
    }
	
	/**
	 * 校验当前用户是否有报名信息所属组织的查询权限
	 * @param supEntryRow
	 */
	private boolean checkHasOrgPerm(DynamicObject supEntryRow) {
		if(supEntryRow == null) {
			return false;
		}
		// Checks quo_itemselect rather than quo_bidbill, so this permission differs from the one
		// that filtered the list.
		List<Long> orgIdList = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(),
				null, "quo_itemselect", "47150e89000000ac");
		long org = supEntryRow.getLong("org.id");
		return orgIdList.contains(org);
	}
	
	/**
	 * 校验缴纳保证金
	 * @param supEntryRow
	 */
	private boolean checkIsRecDeposit(DynamicObject supEntryRow) {
		if(supEntryRow == null) {
			return false;
		}
		BigDecimal cashDeposit = supEntryRow.getBigDecimal("cashdeposit");
		
		// A zero deposit needs no payment; otherwise a non-null payment date on the supplier entry
		// counts as paid.
		if(cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
			return true;
		}else {
			Object suppaydate = supEntryRow.get("supquoentry.suppaydate");
			return suppaydate != null;
		}
	}
	
	/**
	 * 判断是否资审通过的
	 * true: 不需要资审，或者资审通过
	 * false: 已资审，资审未通过
	 * @param supEntryRow
	 */
	private boolean isQualify(DynamicObject supEntryRow) {
		if(supEntryRow == null) {
			return false;
		}
		Object checkType = supEntryRow.getString("checktype");
		// Check type "3" skips qualification review.
		if(checkType != null && "3".equals(checkType.toString())) {
			//不需要资审
			return true;
		}
		
		Object supEntryStatus = supEntryRow.get("supquoentry.supentrystatus");
		// Only an explicit HAVEREFUSED status fails; a missing status passes.
		return supEntryStatus == null || !supEntryStatus.equals(SupBidStatusEnum.HAVEREFUSED.getVal());
		
	}
	
	/**
	 * 判断是否已经报名了
	 * @param supEntryRow
	 */
	private boolean checkUserIsEnroll(DynamicObject supEntryRow) {
		return supEntryRow != null;
	}
	
	
	/**
	 * 查询出当前用户企业的报名信息
	 * @param objs
	 */
	private DynamicObject getCurrUserQuoSupEntry(DynamicObjectCollection objs) {
		List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
		for(DynamicObject col : objs) {
			long supEnroll = col.getLong("supquoentry.supenroll");
			long entrysupplier = col.getLong("supquoentry.entrysupplier");
			// Returns the first flattened row whose entry has both a supplier and an enrollment
			// set and whose supplier belongs to the user. Returns null if none match or the
			// supplier list is null.
			if (entrysupplier != 0 && (supEnroll != 0) && suppliers != null) {
				if (suppliers.contains(entrysupplier)) {
					return col;
				}
			}
		}
		return null;
	}
}
