/*
 * Adds two steps to the platform list data provider for inquiry lists. After a page is loaded,
 * QuoCommonUtil fills in the supplier status. Where a row's material name text is blank, the name
 * is then copied from its referenced material. Each step runs only when the row entity type has
 * the fields it needs.
 */
package kd.scm.quo.formplugin.list;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;
import kd.scm.quo.common.QuoCommonUtil;

/**
 * 询价单列表展示数据动态加载
 */
class QuoInquiryListDataProvider extends ListDataProvider {
	
	/**
	 * 重写数据导入方法
	 */
	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		
		DynamicObjectCollection listData = super.getData(start, limit);
		if (listData.isEmpty()) {
			return listData;
		}
		// The first row's entity type stands for the whole page. If it has no supplierstatus
		// property, the page is returned unchanged.
		if (!listData.get(0).getDataEntityType().getProperties().containsKey("supplierstatus")) {
			return listData;
		}
		
		// 设置供应商表体供应商状态
		QuoCommonUtil.setInquiryStatus(listData);
		
		DataEntityPropertyCollection fields = listData.get(0).getDataEntityType().getProperties();
		if (!fields.containsKey("materialentry.materialnametext")	|| !fields.containsKey("materialentry.material")) {
			return listData;
		}

		for (DynamicObject inquiry : listData) {
			DynamicObject material = (DynamicObject) inquiry.get("materialentry.material");
			// The copy happens only when the text is empty and a material is referenced. Text that
			// is already filled in is never overwritten.
			if (StringUtils.isEmpty(inquiry.getString("materialentry.materialnametext")) && Objects.nonNull(material)) {
			    inquiry.set("materialentry.materialnametext", material.get("name"));
    	    }
		}
		return listData;
	}

}
