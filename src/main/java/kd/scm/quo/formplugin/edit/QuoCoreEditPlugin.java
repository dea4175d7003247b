/*
 * Base quote-bill plugin. A property change runs a shared ICal recalculation on the material
 * entry, first selecting the changed material row if it is not current. New bills take bizpartner
 * from the user's first business partner. After binding, it activates the status tab that
 * subclasses name through getStatusTabVal.
 */
package kd.scm.quo.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.scm.common.plugin.AbstractQuoBillPlugIn;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.ICal;

/**
 * 报价单基本插件
 */
public class QuoCoreEditPlugin extends AbstractQuoBillPlugIn {

	/**
	 * One CalImpl instance is shared by every instance of this plugin.
	 */
	private static ICal cal = new CalImpl();

	/**
	 * 物料行联动计算
	 */
	public void propertyChanged(final PropertyChangedArgs e) {
		final String propertyName = e.getProperty().getName();
		final IDataModel model = this.getModel();
		for (final ChangeData changeData : e.getChangeSet()) {
			final int rowIndex = changeData.getRowIndex();
			final int currentRowIndex = model.getEntryCurrentRowIndex("materialentry");
			// Selects the changed material row when it differs from the current one, so the grid
			// shows the row being recalculated.
			if (rowIndex >= 0 && currentRowIndex != rowIndex
					&& "materialentry".equals(changeData.getDataEntity().getDataEntityType().getName())) {
				final EntryGrid grid = (EntryGrid) this.getControl("materialentry");
				grid.selectRows(rowIndex, true);
			}
			// The recalculation runs once per change entry, whichever entry the change came from.
			cal.proChanged(model, "materialentry", propertyName);
			switch (propertyName) {
			case "currency":
				break;
			}
		}
	}

	public void afterCreateNewData(EventObject e) {
		DynamicObjectCollection bizPartners = BizPartnerUtil.getBizPartners();
		// Uses the first partner's bizpartner id, or 0 when the user has no partners.
		long bizPartner = bizPartners != null && bizPartners.size() > 0
				? bizPartners.get(0).getLong("bizpartner")
						: 0L;
		this.getModel().setValue("bizpartner", bizPartner);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * 如果当前界面显示的页签值与当前记录中的页签值不一致，则显示记录中的页签
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The tab key is getStatusTabVal() plus "tab", which here gives "tab" unless a subclass
		// overrides it; resetting the changed flag keeps bind-time writes from marking the bill as
		// modified.
		BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
		this.getModel().setDataChanged(false);
	}

	protected String getStatusTabVal() {
		return "";
	}

}
