/*
 * Post-processes each page of bid-bill list rows. When the row type has supplierstatus, the rows
 * go to QuoCommonUtil.setBidbillStatus. When both entry material fields exist as well, an empty
 * material name text is filled from the linked material's name. Rows missing these properties are
 * returned unchanged.
 */
package kd.scm.quo.formplugin.list;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;
import kd.scm.quo.common.QuoCommonUtil;

class QuoBidListDataProvider extends ListDataProvider {

    private static final String KEY_MaterialName = "entryentity.materialnametext";
    private static final String KEY_Material = "entryentity.material";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        // Only the first row's type is inspected, and its property set is taken to hold for every
        // row on the page.
        if (!rows.get(0).getDataEntityType().getProperties().containsKey("supplierstatus")) {
            return rows;
        }
        if (rows.isEmpty()) {
            return rows;
        }
        QuoCommonUtil.setBidbillStatus(rows);

        DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();

        if (!properties.containsKey(KEY_MaterialName) || !properties.containsKey(KEY_Material)){
            return rows;
        }

        for (DynamicObject row : rows) {
            DynamicObject material = row.getDynamicObject(KEY_Material);
            // Existing text is kept; only an empty name with a linked material is filled, so text
            // "" with a material named "Steel" becomes "Steel".
            if (StringUtils.isEmpty(row.getString(KEY_MaterialName)) && Objects.nonNull(material)) {
                row.set(KEY_MaterialName, material.get("name"));
            }
        }

        return rows;
    }
}
