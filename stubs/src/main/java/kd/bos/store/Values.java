// Stand-in internal: value conversion and comparison rules of the stand-in store (field kinds, ids, dates, numbers).
package kd.bos.store;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;

public final class Values {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private Values() {
    }

    /** Default value of a field kind when the schema gives none. */
    public static Object typeDefault(String kind) {
        switch (kind) {
            case "text":
            case "combo":
            case "multilang":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
            case "qty":
            case "amount":
            case "price":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value to the Java type of a scalar field kind. */
    public static Object convert(String kind, Object v) {
        if ("plain".equals(kind)) {
            return v;
        }
        switch (kind) {
            case "text":
            case "combo":
                return v == null ? null : toStr(v);
            case "multilang":
                return v == null ? null : new LocaleString(toStr(v));
            case "integer":
                return toInt(v);
            case "long":
                return toLong(v);
            case "decimal":
            case "qty":
            case "amount":
            case "price":
                BigDecimal d = toBigDecimal(v);
                return d == null ? BigDecimal.ZERO : d;
            case "date":
            case "datetime":
                return toDate(v);
            case "boolean":
                return toBoolean(v);
            default:
                return v;
        }
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Ref) {
            return String.valueOf(((Ref) v).id);
        }
        return String.valueOf(v);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return new BigDecimal(s).longValue();
        } catch (NumberFormatException e) {
            throw new KDBizException("Not a number: " + s);
        }
    }

    public static int toInt(Object v) {
        return (int) toLong(v);
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new KDBizException("Not a number: " + s);
        }
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        Date d = parseDate(s);
        if (d == null) {
            throw new KDBizException("Not a date: " + s);
        }
        return d;
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when neither fits. */
    public static Date parseDate(String s) {
        for (String f : DATE_FORMATS) {
            if (f.length() != s.length()) {
                continue;
            }
            SimpleDateFormat fmt = new SimpleDateFormat(f);
            fmt.setLenient(false);
            try {
                return fmt.parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    /** A filter/select value reduced to something comparable: references to ids, texts to strings. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** The elements of a collection or array value, or the value itself as a single element. */
    public static List<Object> elements(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    /**
     * Compares two non-null values: numbers as numbers (also against numeric strings), dates as dates (also
     * against date strings), booleans as booleans, anything else as trimmed strings.
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date || b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : (a instanceof String ? parseDate(((String) a).trim()) : null);
            Date db = b instanceof Date ? (Date) b : (b instanceof String ? parseDate(((String) b).trim()) : null);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            if (isBooleanLike(a) && isBooleanLike(b)) {
                return Boolean.compare(toBoolean(a), toBoolean(b));
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = numberOrNull(a);
            BigDecimal nb = numberOrNull(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return toStr(a).trim().compareTo(toStr(b).trim());
    }

    private static boolean isBooleanLike(Object v) {
        if (v instanceof Boolean) {
            return true;
        }
        String s = toStr(v).trim();
        return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) || "1".equals(s) || "0".equals(s);
    }

    private static BigDecimal numberOrNull(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v);
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
