/*
 * After a bill loads, its material entries are sorted so the highest newestturns comes first, but
 * only when the isturnsfilter property of quo_quotetool has a default value of true.
 */
package kd.scm.quo.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class QuoSpecifyMaterialEdit extends AbstractBillPlugIn {
	@Override
	public void afterLoadData(EventObject e) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("quo_quotetool");
        // The flag is the property's metadata default, not a value stored on this bill.
        Boolean isturnsfilter = ((Boolean)mainEntityType.getProperty("isturnsfilter").getDefaultValue()).booleanValue();
        if(isturnsfilter){
        	DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
        	// Sorts in descending order with equal turns left as ties, so entries with turns 1, 3,
        	// 2 end up as 3, 2, 1.
        	entrys.sort((row1,row2)->{
        		if(row1.getInt("newestturns") > row2.getInt("newestturns")) return -1;
        		if(row1.getInt("newestturns") == row2.getInt("newestturns")) return 0;
        		return 1;
        	});
        }
	}
}
