// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache: entity types built from classpath entity/<key>.json, cached.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.store.SchemaLoader;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String key) {
        MainEntityType type = tryGet(key);
        if (type == null) {
            throw new KDBizException("Unknown entity: " + key + " (no entity/" + key + ".json on the classpath)");
        }
        return type;
    }

    /** Stand-in only: the entity type, or null when there is no schema file. */
    public static MainEntityType tryGet(String key) {
        MainEntityType type = CACHE.get(key);
        if (type == null) {
            type = SchemaLoader.load(key);
            if (type != null) {
                CACHE.put(key, type);
            }
        }
        return type;
    }
}
