/*
 * Form plugin for the quotation bill. It adjusts the delete, audit and submit operations, filters
 * the contact picker, and blocks unaudit when a material row is marked "B". Before submit, it
 * reads the saved entry statuses from the database by the bill id. Before unaudit, it checks the
 * entries held in the form model. registerListener hooks both the contacter and supplier pickers
 * to beforeF7Select, which adds a business-partner filter only for contacter.
 */
package kd.scm.quo.formplugin.edit;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.AbstractQuoBillPlugIn;
import kd.scm.common.util.BizPartnerUtil;

public class QuoQuoteEdit extends AbstractQuoBillPlugIn implements BeforeF7SelectListener {
	@Override
	public void initialize() {
		getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e){
		super.beforeDoOperation(e);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (operateKey) {
			case "delete":
				// 去掉系统验证的提示框
				model.setDataChanged(false);
				break;
			case "audit":
				// 刷新单据，确保为最新数据
				getView().invokeOperation("refresh");
				break;
			case "submit":
				//报价单物料存在异常状态，不允许提交
				DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "quo_quote",
						"materialentry.entrystatus", new QFilter[]{new QFilter("id","=",getModel().getDataEntity().getPkValue())} , null);
				try {
					ds.forEach(row -> {
						// Any status other than "A", including null, cancels the submit; later
						// rows are still visited, but the cancel flag stays set.
						if(!"A".equals(row.getString("materialentry.entrystatus"))){
							e.setCancel(true);
						}
					});
					// After a cancel, the tip is shown and the form is refreshed so the user sees
					// the current entry statuses.
					if (e.isCancel()){
						getView().showTipNotification(ResManager.loadKDString("当前报价单物料明细分录存在异常状态，请检查是否已经有新的报价信息。", "QuoQuoteEdit_2", "scm-quo-formplugin", new Object[0]));
						getView().invokeOperation("refresh");
					}
				} finally {
					// Closing in finally releases the DataSet even if reading a row throws.
					ds.close();
				}
				break;
		default:
			break;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit contacter = (BasedataEdit) this.getView().getControl("contacter");
		contacter.addBeforeF7SelectListener(this);
		BasedataEdit supplier = (BasedataEdit) this.getView().getControl("supplier"); 
		supplier.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		switch (fieldKey) {
			case "contacter":
				// The partner filter is appended to the picker's list filters; supplier is
				// registered too but falls to default and gets no extra filter.
				showParameter.getListFilterParameter().getQFilters().add(BizPartnerUtil.assembleQFilterBizPartner());
				break;
		default:
			break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if("unaudit".equals(evt.getOperationKey())){
			// 刷新单据，确保为最新数据
			getView().invokeOperation("refresh");
			DynamicObjectCollection entryCol = getModel().getEntryEntity("materialentry");
			for(DynamicObject entry : entryCol){
				// A single "B" row is enough to cancel the unaudit, so the loop returns at the
				// first one found.
				if("B".equals(entry.getString("entrystatus"))){
					getView().showTipNotification(ResManager.loadKDString("非本次最新报价，不允许反审核。","QuoQuoteEdit_1","scm-quo-formplugin"));
					evt.setCancel(true);
					return;
				}
			}
		}
	}


}
