/*
 * Mobile notice list filtered by both the tab and the calling app. On open it caches the activeTab
 * and mainappid show parameters, and each tab switch re-caches the key and refreshes. Every tab
 * needs status C and a due date that is empty or not before today. unreceipt adds biztype 1 and
 * uncheck adds biztype 3. For app pur nothing more is added. Other apps also need cfmstatus A and
 * either supscope 1, or supscope 2 with an entry supplier among the user's partner suppliers.
 */
package kd.scm.quo.formplugin.mobile;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

public class QuoMobileNoticeList extends CoreMobileBillList implements IListPlugin {
	
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		Tab tab = getControl("tabap");
		tab.addTabSelectListener(this);
	}
	
	/**
	 * 切换页签。
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		switch (tabKey) {
		// Unlike the other mobile lists, these tab keys are unreceipt and uncheck.
		case "unreceipt":
			getPageCache().put("activeTab", tabKey);
			break;
		case "uncheck":
			getPageCache().put("activeTab", tabKey);
			break;
		case "all":
			getPageCache().put("activeTab", tabKey);
			break;
		}
		BillList billList = getControl("billlistap");
		billList.refresh();
		initInfoVisible(billList);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		String activeTab = (String) this.getView().getFormShowParameter().getCustomParam("activeTab");
		// Cached under appid for getQFilter. That method calls equals on it for each known tab, so
		// it must be present.
		String appid = (String) this.getView().getFormShowParameter().getCustomParam("mainappid");
		Tab tab = getControl("tabap");
		tab.activeTab(activeTab);
		getPageCache().put("activeTab", activeTab);
		getPageCache().put("appid", appid);
		BillList billList = getControl("billlistap");
		billList.refresh();
		initInfoVisible(billList);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		QFilter qFilter = getQFilter();
		if (qFilter != null) {
			qFilters.add(qFilter);
		}
	}
	
	/**
	 * 拼装查询条件
	 */
	public QFilter getQFilter() {
		String activeTab = getPageCache().get("activeTab");
		String appid = getPageCache().get("appid");
		QFilter qFilter = null;
		switch (activeTab) {
			case "unreceipt":
				// On the purchaser side only the type, status and due date conditions apply; no
				// confirmation or scope check is made.
				if(appid.equals("pur")){
					qFilter = new QFilter("biztype", "=", "1").and(new QFilter("billstatus", "=", "C").and(QFilter.isNull("duedate").or(new QFilter("duedate",  ">=",  TimeServiceHelper.today()))));
				}
				else {
					// The due date condition is joined as one group, apart from the confirmation and
					// scope conditions, as in the uncheck case.
					qFilter = new QFilter("biztype", "=", "1").and(new QFilter("billstatus", "=", "C")
						.and(
							QFilter.isNull("duedate")
								.or(new QFilter("duedate", ">=", TimeServiceHelper.today())))
						.and(new QFilter("cfmstatus", "=","A")
									.and((new QFilter("supscope", "=", "2").and(new QFilter("entryentity.supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner()))).or(new QFilter("supscope", "=", "1"))))
					);
				}
				break;
			case "uncheck":
				if(appid.equals("pur")) {
					qFilter = new QFilter("biztype", "=", "3").and(new QFilter("billstatus", "=", "C").and(QFilter.isNull("duedate").or(new QFilter("duedate", ">=", TimeServiceHelper.today()))));
				}
				else {
					// Here the due date group is joined at the top level. Because every part is an
					// AND, this gives the same rows as the nesting in the unreceipt branch.
					qFilter = new QFilter("biztype", "=", "3")
						.and(new QFilter("billstatus", "=", "C")
							.and((new QFilter("cfmstatus", "=", "A")
								.and((new QFilter("supscope", "=", "2").and(new QFilter("entryentity.supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner()))).or(new QFilter("supscope", "=", "1"))))))
						.and(QFilter.isNull("duedate").or(new QFilter("duedate", ">=", TimeServiceHelper.today())));
				}
				break;
			case "all":
				if(appid.equals("pur")) {
					qFilter = new QFilter("billstatus", "=", "C").and(QFilter.isNull("duedate").or(new QFilter("duedate", ">=", TimeServiceHelper.today())));
				}
				else {
					// For example, a user whose partner suppliers are 5 and 7 sees a supscope 2
					// notice only if an entry row names 5 or 7. Supscope 1 notices are visible to
					// them regardless.
					qFilter = new QFilter("billstatus", "=", "C").and((new QFilter("cfmstatus", "=", "A").and((new QFilter("supscope", "=", "2").and(new QFilter("entryentity.supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner()))).or(new QFilter("supscope", "=", "1")))))
						.and(QFilter.isNull("duedate").or(new QFilter("duedate", ">=", TimeServiceHelper.today())));
				}
				break;
		}
		
		// Null for any other key, so setFilter then adds no condition.
		return qFilter;
	}
}
