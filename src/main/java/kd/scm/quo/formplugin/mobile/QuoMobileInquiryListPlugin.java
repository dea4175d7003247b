/*
 * Mobile inquiry list with tabs. The tab key is cached from the activeTab show parameter on open
 * and from each tab switch, then setFilter turns it into a bizstatus condition. noreceipt selects
 * ENROLMENT, nostorage selects OPENEDTHEBID, and all adds nothing.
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
import kd.scm.common.enums.BizStatusEnum;

public class QuoMobileInquiryListPlugin extends CoreMobileBillList implements IListPlugin {
	
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		Tab tab = getControl("tabap");
		// Without this registration, tab switches would not reach tabSelected and the filter would
		// stay on the opening tab.
		tab.addTabSelectListener(this);
	}
	
	/**
	 * 切换页签。
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		// Unrecognised keys are not cached, yet the list is refreshed and rechecked for rows
		// anyway.
		switch (tabKey) {
		case "noreceipt":
			getPageCache().put("activeTab", tabKey);
			break;
		case "nostorage":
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
		Tab tab = getControl("tabap");
		tab.activeTab(activeTab);
		// Cached before the refresh so that the first query already carries the tab's condition.
		getPageCache().put("activeTab", activeTab);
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
		QFilter qFilter = null;
		// Needs a non-null cached key. Keys other than noreceipt and nostorage fall through and
		// leave the filter null.
		switch (activeTab) {
			case "noreceipt":
				qFilter = new QFilter("bizstatus", "=", BizStatusEnum.ENROLMENT);
				break;
			case "nostorage":
				qFilter = new QFilter("bizstatus", "=", BizStatusEnum.OPENEDTHEBID);
				break;
		}
		
		return qFilter;
	}
}
