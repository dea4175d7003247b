// Stand-in for the host platform's kd.bos.entity.MainEntityType: a schema entity (entity/<key>.json) with its store table.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    private final String tableName;

    public MainEntityType(String name, String tableName) {
        super(name);
        this.tableName = tableName;
    }

    /** Stand-in only: the store table (entities naming the same table share rows and ids). */
    public String getTableName() {
        return tableName;
    }

    /** This entity and every entry, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getItemType() instanceof EntityType && !"attachment".equals(dp.getKind())) {
                all.put(dp.getName(), (EntityType) dp.getItemType());
            }
        }
        return all;
    }
}
