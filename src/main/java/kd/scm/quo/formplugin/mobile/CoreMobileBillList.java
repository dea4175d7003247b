/*
 * Base for mobile bill list plugins that listen to clicks and tab switches. Subclasses call its
 * helpers after refreshing the billlistap control, so the page shows the list when it has rows and
 * the info panel when it is empty. They can also hide the batch toolbar on the all tab.
 */
package kd.scm.quo.formplugin.mobile;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;

public abstract class CoreMobileBillList extends AbstractMobFormPlugin implements ClickListener, TabSelectListener {
	
	/**
	 * 绑定事件
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
	}
	
	/**
	 * 初始化信息是否显示。
	 */
	protected void initInfoVisible(BillList billList) {
		ListSelectedRowCollection listRows = billList.getCurrentListAllRowCollection();
		if (listRows != null && listRows.size() > 0) {
			this.getView().setVisible(Boolean.TRUE, "billlistap");
			this.getView().setVisible(Boolean.FALSE, "flexinfo");
		} else {
			this.getView().setVisible(Boolean.FALSE, "billlistap");
			this.getView().setVisible(Boolean.TRUE, "flexinfo");
		}
	}
	
	/**
	 * 根据当前选择的页签判断工具栏是否显示。
	 */
	protected void initBatchVisible(BillList billList) {
		// The key is read from the page cache, so subclasses must store activeTab before calling
		// this. Any key containing "all" hides the toolbar, as does an empty list.
		String activeTab = getPageCache().get("activeTab");
		ListSelectedRowCollection listRows = billList.getCurrentListAllRowCollection();
		if (activeTab.contains("all") || listRows == null || listRows.size() == 0) {
			getView().setVisible(Boolean.FALSE, "flextoolbar");
		} else {
			getView().setVisible(Boolean.TRUE, "flextoolbar");
		}
	}
}
