// Stand-in internal: the in-memory query engine behind QueryServiceHelper, BusinessDataServiceHelper and DataSet.
package kd.bos.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * A query joins each stored object with the rows of the entries its select list, filters and order-by name (one
 * combination per row, or an empty row when the entry has none), keeps the combinations where every filter holds
 * (so conditions on one entry hold on the same row), sorts them, and gives one result row per object and per row of
 * each selected entry. Paths read through references ({@code org.name}); a reference alone gives its id.
 */
public final class Query {

    private Query() {
    }

    /** The result of a query: column keys as written in the select list (or their alias), and values. */
    public static final class Result {
        public final List<String> keys = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private static final class Match {
        final DynamicObject obj;
        final Map<String, DynamicObject> combo;

        Match(DynamicObject obj, Map<String, DynamicObject> combo) {
            this.obj = obj;
            this.combo = combo;
        }
    }

    public static Result query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> items = parseSelect(select);
        List<Object[]> orders = parseOrder(orderBy, items);
        Set<String> selectedEntries = new LinkedHashSet<>();
        for (String[] item : items) {
            selectedEntries.addAll(entryChain(type, item[0]));
        }
        Set<String> paths = new HashSet<>();
        for (String[] item : items) {
            paths.add(item[0]);
        }
        for (Object[] o : orders) {
            paths.add((String) o[0]);
        }
        List<Match> matches = match(type, filters, paths);
        if (!orders.isEmpty()) {
            matches.sort(comparator(orders));
        }
        Result result = new Result();
        for (String[] item : items) {
            result.keys.add(item[1]);
        }
        Set<String> seen = new HashSet<>();
        for (Match m : matches) {
            StringBuilder key = new StringBuilder().append(m.obj.getPkValue());
            for (String e : selectedEntries) {
                DynamicObject row = m.combo.get(e);
                key.append('|').append(row == null ? null : row.getPkValue());
            }
            if (!seen.add(key.toString())) {
                continue;
            }
            Object[] values = new Object[items.size()];
            for (int i = 0; i < items.size(); i++) {
                values[i] = resolve(m.obj, m.combo, items.get(i)[0]);
            }
            result.rows.add(values);
            if (top > 0 && result.rows.size() >= top) {
                break;
            }
        }
        return result;
    }

    /** The stored objects of the entity (whole, with entries) for which some entry-row combination passes the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (Match m : match(type, filters, new HashSet<>())) {
            if (seen.add(m.obj.getPkValue())) {
                list.add(m.obj);
            }
        }
        return list;
    }

    /**
     * The entity as a load selecting these fields gives it: id and each named field (a path through base data keeps
     * the reference; an entry keeps id, seq and its named fields). No fields named: the whole entity.
     */
    public static MainEntityType selected(String entity, String fields) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(entity);
        if (fields == null || fields.trim().isEmpty()) {
            return full;
        }
        MainEntityType type = new MainEntityType(entity, full.getTableName());
        type.getProperties().add(full.getProperty("id"));
        for (String[] item : parseSelect(fields)) {
            select(full, type, item[0].split("\\."), 0, item[0]);
        }
        return type;
    }

    private static void select(DynamicObjectType full, DynamicObjectType type, String[] segs, int i, String path) {
        DynamicProperty p = full.getProperty(segs[i]);
        if (p == null) {
            throw new KDException("No field '" + path + "' in " + full.getName());
        }
        DynamicProperty have = type.getProperty(segs[i]);
        if (!(p instanceof EntryProp)) {
            if (have == null) {
                type.getProperties().add(p);
            }
            return;
        }
        if (have == null) {
            EntityType rows = new EntityType(p.getName());
            rows.setParent(type);
            rows.getProperties().add(p.getItemType().getProperty("id"));
            rows.getProperties().add(p.getItemType().getProperty("seq"));
            have = new EntryProp(p.getName(), p.getKind(), rows);
            type.addProperty(have);
        }
        if (i + 1 < segs.length) {
            select(p.getItemType(), have.getItemType(), segs, i + 1, path);
        }
    }

    /** The result as plain objects: one per row, with a property per select key. */
    public static DynamicObjectCollection toPlain(String entity, List<String> keys, List<Object[]> rows) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String key : keys) {
            rowType.addProperty(new DynamicProperty(key, "plain"));
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(rowType, null);
        for (Object[] values : rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < keys.size(); i++) {
                o.putValue(keys.get(i), values[i]);
            }
            coll.add(o);
        }
        return coll;
    }

    private static List<Match> match(MainEntityType type, QFilter[] filters, Set<String> paths) {
        Set<String> allPaths = new HashSet<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(allPaths);
                }
            }
        }
        Set<String> entries = new HashSet<>();
        for (String p : allPaths) {
            entries.addAll(entryChain(type, p));
        }
        List<String> ordered = new ArrayList<>(entries);
        ordered.sort(Comparator.comparingInt((String s) -> s.split("\\.").length).thenComparing(s -> s));
        List<Match> matches = new ArrayList<>();
        for (DynamicObject obj : Store.get().loadAll(type)) {
            for (Map<String, DynamicObject> combo : combos(obj, ordered)) {
                boolean ok = true;
                if (filters != null) {
                    for (QFilter f : filters) {
                        if (f != null && !f.test(path -> resolve(obj, combo, path))) {
                            ok = false;
                            break;
                        }
                    }
                }
                if (ok) {
                    matches.add(new Match(obj, combo));
                }
            }
        }
        return matches;
    }

    /** The entries a path goes through from the entity itself: "entry", then "entry.subentry". */
    static List<String> entryChain(DynamicObjectType type, String path) {
        List<String> chain = new ArrayList<>();
        String key = "";
        for (String seg : path.split("\\.")) {
            DynamicProperty p = type.getProperty(seg);
            if (!(p instanceof EntryProp)) {
                break;
            }
            key = key.isEmpty() ? seg : key + "." + seg;
            chain.add(key);
            type = p.getItemType();
        }
        return chain;
    }

    private static List<Map<String, DynamicObject>> combos(DynamicObject obj, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String key : entries) {
            int dot = key.lastIndexOf('.');
            String name = key.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : result) {
                DynamicObject owner = dot < 0 ? obj : c.get(key.substring(0, dot));
                DynamicObjectCollection rows = owner == null ? null : owner.getDynamicObjectCollection(name);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> c2 = new HashMap<>(c);
                    c2.put(key, null);
                    next.add(c2);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> c2 = new HashMap<>(c);
                        c2.put(key, row);
                        next.add(c2);
                    }
                }
            }
            result = next;
        }
        return result;
    }

    /** The value of a path on one combination: references give their id, multilingual texts their text. */
    static Object resolve(DynamicObject root, Map<String, DynamicObject> combo, String path) {
        String[] segs = path.split("\\.");
        DynamicObject cur = root;
        String key = "";
        boolean inEntries = true;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = cur.getDataEntityType().getProperty(seg);
            if (p == null) {
                if (last && seg.endsWith("_id")) {
                    return cur.get(seg);
                }
                throw new KDException("No field '" + path + "' in " + root.getDataEntityType().getName());
            }
            if (p instanceof EntryProp && inEntries) {
                key = key.isEmpty() ? seg : key + "." + seg;
                DynamicObject row = combo.get(key);
                if (row == null) {
                    return null;
                }
                if (last) {
                    return row.getPkValue();
                }
                cur = row;
                continue;
            }
            Object v = cur.get(seg);
            if (last) {
                return Values.plain(v);
            }
            if (p instanceof BasedataProp) {
                if (v == null) {
                    return null;
                }
                cur = (DynamicObject) v;
                inEntries = false;
                continue;
            }
            throw new KDException("Field path '" + path + "' of " + root.getDataEntityType().getName() + " cannot go through '" + seg + "'");
        }
        return null;
    }

    /** Select items {path, key}: "a.b" → key "a.b"; "a.b x" → key "x". */
    static List<String[]> parseSelect(String select) {
        List<String[]> items = new ArrayList<>();
        for (String part : select.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            items.add(new String[] {t[0], t[t.length - 1]});
        }
        return items;
    }

    /** Order items {path, descending}; a select alias stands for its path. */
    private static List<Object[]> parseOrder(String orderBy, List<String[]> items) {
        List<Object[]> orders = new ArrayList<>();
        if (orderBy == null) {
            return orders;
        }
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            String path = t[0];
            for (String[] item : items) {
                if (item[1].equals(path)) {
                    path = item[0];
                    break;
                }
            }
            orders.add(new Object[] {path, t.length > 1 && "desc".equalsIgnoreCase(t[1])});
        }
        return orders;
    }

    private static Comparator<Match> comparator(List<Object[]> orders) {
        Map<Match, Object[]> cache = new LinkedHashMap<>();
        return (a, b) -> {
            Object[] ka = cache.computeIfAbsent(a, m -> sortKey(m, orders));
            Object[] kb = cache.computeIfAbsent(b, m -> sortKey(m, orders));
            for (int i = 0; i < orders.size(); i++) {
                int c;
                if (ka[i] == null || kb[i] == null) {
                    c = ka[i] == null ? (kb[i] == null ? 0 : -1) : 1;
                } else {
                    c = Values.compare(ka[i], kb[i]);
                }
                if (c != 0) {
                    return (Boolean) orders.get(i)[1] ? -c : c;
                }
            }
            return 0;
        };
    }

    private static Object[] sortKey(Match m, List<Object[]> orders) {
        Object[] key = new Object[orders.size()];
        for (int i = 0; i < orders.size(); i++) {
            key[i] = resolve(m.obj, m.combo, (String) orders.get(i)[0]);
        }
        return key;
    }
}
