/*
 * Quote list plugin that narrows the query to the user's business partner scope and guards
 * unaudit. If the user has no enabled supplier, only audited bills show. Otherwise origin 1 bills
 * show in any status and origin 2 bills only when audited. Unaudit is cancelled when any material
 * entry of any selected quote has entry status B.
 */
package kd.scm.quo.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;

public class QuoQuoteList extends QuoCoreListPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();
		// Maps supplier id to enable status; only entries whose value is 1 count as enabled.
		Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
		List<Long> enableSupplier = new ArrayList<>(supplierMap.size());
		for (Map.Entry<Long, Integer> entry : supplierMap.entrySet()) {
			if (entry.getValue() == 1) {
				enableSupplier.add(entry.getKey());
			}
		}
		qFilterList.add(BizPartnerUtil.assembleQFilterBizPartner());
		// For example, {101=1, 102=0} gives [101], so the origin branch applies. {102=0} gives an
		// empty list, so only audited bills appear.
		if (enableSupplier.isEmpty()) {
			qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
		} else {
			qFilterList.add(new QFilter("origin", "=", "1").or(
					new QFilter("origin", "=", "2").and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()))));
		}
	}

	/**
	 * 单据操作前执行操作
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if ("unaudit".equals(evt.getOperationKey())) {
			IFormView view = this.getView();
			List<String> entryKeyList = new ArrayList<>();
			entryKeyList.add("materialentry");
			// Loads each selected quote together with its materialentry rows, so that entrystatus
			// can be read.
			DynamicObject[] quoteBills = BillFormUtil.getMultiSelectData(view, "quo_quote", entryKeyList);
			for (DynamicObject quoteBill : quoteBills) {
				DynamicObjectCollection materialentries = quoteBill.getDynamicObjectCollection("materialentry");
				for (DynamicObject materialentry : materialentries) {
					// The first B entry found cancels the whole click and stops. One such entry
					// therefore blocks unaudit for every selected bill.
					if ("B".equals(materialentry.getString("entrystatus"))) {
						this.getView().showTipNotification(ResManager.loadKDString("非本次最新报价，不允许反审核。",
								"QuoQuoteList_1", "scm-quo-formplugin", new Object[0]));
						evt.setCancel(true);
						return;
					}
				}

			}
		}

	}
}
