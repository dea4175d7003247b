// Stand-in for the host platform's kd.bos.orm.query.QFilter: a filter condition evaluated in memory over the stand-in store.
package kd.bos.orm.query;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDException;
import kd.bos.store.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String property;
    private final String cp;
    private final Object value;
    /** Conditions joined after this one, applied left to right: {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Joins {@code filter} with AND; changes this filter and returns it. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins {@code filter} with OR; changes this filter and returns it. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in only: every property path this filter (with its joined filters) reads. */
    public void collectProperties(Set<String> into) {
        if (!isLiteral(property)) {
            into.add(property);
        }
        for (Object[] n : nests) {
            ((QFilter) n[1]).collectProperties(into);
        }
    }

    private static boolean isLiteral(String p) {
        return p.matches("\\d+");
    }

    /** Stand-in only: evaluates the filter; {@code valueOf} gives the value of a property path (null if none). */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = testOwn(valueOf);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            result = "and".equals(n[0]) ? result && f.test(valueOf) : result || f.test(valueOf);
        }
        return result;
    }

    private boolean testOwn(Function<String, Object> valueOf) {
        Object fv = Values.plain(isLiteral(property) ? (Object) Long.valueOf(property) : valueOf.apply(property));
        Object v = Values.plain(value);
        switch (cp) {
            case "is null":
                return fv == null;
            case "=":
                return v == null ? fv == null : fv != null && Values.compare(fv, v) == 0;
            case "!=":
                return v == null ? fv != null : fv != null && Values.compare(fv, v) != 0;
            case ">":
                return fv != null && v != null && Values.compare(fv, v) > 0;
            case ">=":
                return fv != null && v != null && Values.compare(fv, v) >= 0;
            case "<=":
                return fv != null && v != null && Values.compare(fv, v) <= 0;
            case "in":
            case "not in":
                if (fv == null) {
                    return false;
                }
                boolean found = false;
                for (Object e : Values.elements(value)) {
                    if (e != null && Values.compare(fv, e) == 0) {
                        found = true;
                        break;
                    }
                }
                return "in".equals(cp) == found;
            case "like":
                return fv != null && v != null && likePattern(Values.toStr(v)).matcher(Values.toStr(fv)).matches();
            // Operators missing from this switch, such as "<", throw here, whereas the platform's
            // QFilter accepts "<" as a compare operator.
            default:
                throw new KDException("Unsupported QFilter operator '" + cp + "'");
        }
    }

    private static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        StringBuilder lit = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%' || c == '_') {
                re.append(Pattern.quote(lit.toString()));
                lit.setLength(0);
                re.append(c == '%' ? ".*" : ".");
            } else {
                lit.append(c);
            }
        }
        re.append(Pattern.quote(lit.toString()));
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    // ---- serialization (JSON) ----

    public String toSerializedString() {
        try {
            return MAPPER.writeValueAsString(toMap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try {
            return fromMap(MAPPER.readValue(text, Map.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Values go as JSON: an id set becomes a list, which "in" reads the same way. */
    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("p", property);
        m.put("cp", cp);
        m.put("v", value);
        List<Object> ns = new ArrayList<>();
        for (Object[] n : nests) {
            Map<String, Object> nm = new LinkedHashMap<>();
            nm.put("op", n[0]);
            nm.put("f", ((QFilter) n[1]).toMap());
            ns.add(nm);
        }
        m.put("nests", ns);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> m) {
        QFilter f = new QFilter((String) m.get("p"), (String) m.get("cp"), m.get("v"));
        for (Object n : (List<Object>) m.get("nests")) {
            Map<String, Object> nm = (Map<String, Object>) n;
            f.nests.add(new Object[] {nm.get("op"), fromMap((Map<String, Object>) nm.get("f"))});
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ').append(value instanceof Iterable || (value != null && value.getClass().isArray())
                ? Values.elements(value) : value);
        }
        sb.append(')');
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.toString();
    }
}
