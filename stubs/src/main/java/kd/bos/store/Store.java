// Stand-in internal: the in-memory store of the stand-in host (rows by table and id), with data-file loading.
package kd.bos.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * Rows are plain maps: scalars as Java values (String, Integer, Long, BigDecimal, Boolean, Date), references as
 * Long ids, entries and attachment fields as lists of row maps. Entities naming the same table share rows and ids;
 * saving through one view keeps the fields the view does not know.
 */
public final class Store {

    private static final Store INSTANCE = new Store();
    private static final long FIRST_ID = 1_000_000L;

    private final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private final Map<String, LinkedHashMap<Long, Map<String, Object>>> tables = new HashMap<>();
    private long lastId = FIRST_ID - 1;

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
        lastId = FIRST_ID - 1;
    }

    /** A new id: increasing from 1 000 000, and above every id loaded so far. */
    public synchronized long newId() {
        return ++lastId;
    }

    private synchronized void seeId(long id) {
        if (id > lastId) {
            lastId = id;
        }
    }

    /** The store table of an entity key (its schema's "table", else the key itself). */
    public static String tableOf(String entityKey) {
        MainEntityType type = EntityMetadataCache.tryGet(entityKey);
        return type == null ? entityKey : type.getTableName();
    }

    // ---- raw rows ----

    private LinkedHashMap<Long, Map<String, Object>> table(String table) {
        return tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    /** The stored row (live map) or null. */
    public synchronized Map<String, Object> getRow(String table, long id) {
        return table(table).get(id);
    }

    /** The stored rows of a table, in insertion order. */
    public synchronized List<Map<String, Object>> rows(String table) {
        return new ArrayList<>(table(table).values());
    }

    /** Stores a row (replacing the row with its id); assigns an id when "id" is missing or 0. Returns the id. */
    public synchronized long putRow(String table, Map<String, Object> row) {
        long id = Values.toLong(row.get("id"));
        if (id == 0L) {
            id = newId();
        }
        seeId(id);
        row.put("id", id);
        table(table).put(id, row);
        return id;
    }

    public synchronized void removeRow(String table, long id) {
        table(table).remove(id);
    }

    // ---- objects ----

    /** The object with this id in the entity's view, or null. */
    public synchronized DynamicObject load(MainEntityType type, long id) {
        Map<String, Object> raw = getRow(type.getTableName(), id);
        return raw == null ? null : toObject(type, raw);
    }

    /** Every stored object of the entity's table, in the entity's view. */
    public synchronized List<DynamicObject> loadAll(MainEntityType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> raw : rows(type.getTableName())) {
            list.add(toObject(type, raw));
        }
        return list;
    }

    /** The object a reference points to; a row that is not stored gives an object holding only the id. */
    public DynamicObject resolve(Ref ref) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ref.entity);
        DynamicObject o = load(type, ref.id);
        if (o == null) {
            o = new DynamicObject(type);
            o.set("id", ref.id);
        }
        return o;
    }

    /** Saves a main-entity object: assigns ids to it and its new rows (and renumbers seq), then stores it. */
    public synchronized void save(DynamicObject obj) {
        String table = ((MainEntityType) obj.getDataEntityType()).getTableName();
        long id = ensureId(obj);
        putRow(table, toRaw(obj, getRow(table, id)));
    }

    private DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String name = p.getName();
            if (!raw.containsKey(name)) {
                continue;
            }
            Object v = raw.get(name);
            if (p instanceof BasedataProp) {
                long ref = Values.toLong(v);
                o.putValue(name, ref == 0L ? null : new Ref(((BasedataProp) p).getBaseEntityId(), ref));
            } else if (p.getItemType() != null) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.get(name);
                rows.clear();
                if (v instanceof List) {
                    for (Object row : (List<?>) v) {
                        rows.add(toObject(p.getItemType(), asMap(row)));
                    }
                }
            } else {
                Object c = p.convert(v);
                o.putValue(name, c instanceof Date ? new Date(((Date) c).getTime()) : c);
            }
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object row) {
        return (Map<String, Object>) row;
    }

    private long ensureId(DynamicObject o) {
        long id = Values.toLong(o.peek("id"));
        if (id == 0L) {
            Object att = o.getDataEntityType().getProperty("fbasedataid") != null ? o.peek("fbasedataid") : null;
            id = att != null ? Values.toLong(att) : newId();
            o.set("id", id);
        }
        return id;
    }

    private Map<String, Object> toRaw(DynamicObject o, Map<String, Object> old) {
        Map<String, Object> raw = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old);
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String name = p.getName();
            Object v = o.peek(name);
            if (p instanceof BasedataProp) {
                long ref = Values.toLong(v);
                raw.put(name, ref == 0L ? null : ref);
            } else if (p.getItemType() != null) {
                Map<Long, Map<String, Object>> oldRows = new HashMap<>();
                if (old != null && old.get(name) instanceof List) {
                    for (Object r : (List<?>) old.get(name)) {
                        oldRows.put(Values.toLong(asMap(r).get("id")), asMap(r));
                    }
                }
                List<Object> list = new ArrayList<>();
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    long rowId = ensureId(row);
                    if (p.getItemType().getProperty("seq") != null) {
                        row.set("seq", ++seq);
                    }
                    list.add(toRaw(row, oldRows.get(rowId)));
                }
                raw.put(name, list);
            } else if (v instanceof LocaleString) {
                raw.put(name, ((LocaleString) v).getLocaleValue());
            } else if (v instanceof Date) {
                raw.put(name, new Date(((Date) v).getTime()));
            } else {
                raw.put(name, column(v));
            }
        }
        return raw;
    }

    /** A stored decimal comes back with the column's scale (10), as from the host's database. */
    private static Object column(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).setScale(10, RoundingMode.HALF_UP) : v;
    }

    // ---- data files ----

    public void loadDataFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            loadDataFile(in);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read data file " + file, e);
        }
    }

    /**
     * Loads a data file: {"entityKey": [rows...], ...}. Rows of an entity with a schema are converted by it
     * (references by id, dates as text, entries and attachment fields as arrays of rows); fields the schema lacks are kept as given. Keys without a schema are stored as given in the table of
     * that name (host tables such as perm_userorg or bos_attachment). A row whose id is already stored is merged.
     */
    public synchronized void loadDataFile(InputStream in) {
        JsonNode root;
        try {
            root = mapper.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read data file", e);
        }
        Iterator<Map.Entry<String, JsonNode>> entities = root.fields();
        while (entities.hasNext()) {
            Map.Entry<String, JsonNode> e = entities.next();
            MainEntityType type = EntityMetadataCache.tryGet(e.getKey());
            String table = type == null ? e.getKey() : type.getTableName();
            for (JsonNode rowNode : e.getValue()) {
                Map<String, Object> raw = type == null ? asMap(mapper.convertValue(rowNode, Object.class))
                    : rawFromJson(type, rowNode);
                Map<String, Object> existing = getRow(table, Values.toLong(raw.get("id")));
                if (existing != null) {
                    existing.putAll(raw);
                } else {
                    putRow(table, new LinkedHashMap<>(raw));
                }
            }
        }
    }

    private Map<String, Object> rawFromJson(DynamicObjectType type, JsonNode node) {
        Map<String, Object> raw = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            DynamicProperty p = type.getProperty(f.getKey());
            Object v = mapper.convertValue(f.getValue(), Object.class);
            if (p == null) {
                raw.put(f.getKey(), v);
            } else if (p instanceof BasedataProp) {
                long ref = Values.toLong(v);
                raw.put(f.getKey(), ref == 0L ? null : ref);
            } else if (p.getItemType() != null) {
                List<Object> rows = new ArrayList<>();
                int seq = 0;
                for (JsonNode rowNode : f.getValue()) {
                    seq++;
                    Map<String, Object> row = rawFromJson(p.getItemType(), rowNode);
                    if (p.getItemType().getProperty("seq") != null && !row.containsKey("seq")) {
                        row.put("seq", seq);
                    }
                    rows.add(row);
                }
                raw.put(f.getKey(), rows);
            } else {
                Object c = p.convert(v);
                raw.put(f.getKey(), c instanceof LocaleString ? ((LocaleString) c).getLocaleValue() : column(c));
            }
        }
        long id = Values.toLong(raw.get("id"));
        if (id == 0L) {
            id = newId();
        }
        seeId(id);
        raw.put("id", id);
        return raw;
    }
}
