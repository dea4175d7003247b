// Replacement for the shared SCM library's kd.scm.common.util.InquiryUtil: builds the inquiry select list of the quote tool.
package kd.scm.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class InquiryUtil {

    private InquiryUtil() {
    }

    /**
     * For each field of toolProps (entries left out), the base name is its name without the
     * suffix (a name not ending with it is kept whole). Names in blackList are skipped; a name in
     * extMap adds extMap's select; otherwise, when inquiryProps has the base name, a select of that
     * field under the base name as alias is added ("billno" for a header field,
     * "materialentry.qty qty" for an entry field). A base name already selected under that alias
     * is not added again, so the first source wins.
     */
    public static void wrapSelectsByEntryPro(DataEntityPropertyCollection toolProps, Set<String> selects,
            Map<String, String> extMap, Map<String, Character> blackList, DataEntityPropertyCollection inquiryProps,
            String suffix) {
        String prefix = entryPrefix(inquiryProps);
        for (IDataEntityProperty toolProp : toolProps) {
            if (toolProp instanceof EntryProp) {
                continue;
            }
            String name = toolProp.getName();
            String baseName = name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
            if (blackList.containsKey(baseName) || hasAlias(selects, baseName)) {
                continue;
            }
            if (extMap.containsKey(baseName)) {
                selects.add(extMap.get(baseName));
                continue;
            }
            IDataEntityProperty inquiryProp = inquiryProps.get(baseName);
            if (inquiryProp == null || inquiryProp instanceof EntryProp) {
                continue;
            }
            selects.add(prefix == null ? baseName : prefix + "." + baseName + " " + baseName);
        }
    }

    /** The entry key when the properties belong to an entry row type, null for a header. */
    private static String entryPrefix(DataEntityPropertyCollection props) {
        for (IDataEntityProperty p : props) {
            DynamicObjectType type = ((DynamicProperty) p).getParent();
            DynamicObjectType owner = type == null ? null : type.getParent();
            if (owner == null) {
                return null;
            }
            for (IDataEntityProperty ownerProp : owner.getProperties()) {
                if (((DynamicProperty) ownerProp).getItemType() == type) {
                    return ownerProp.getName();
                }
            }
            return type.getName();
        }
        return null;
    }

    /** Whether a select with this output name (its alias, or the field itself) is already present. */
    private static boolean hasAlias(Set<String> selects, String alias) {
        for (String select : selects) {
            String s = select.trim();
            int space = s.lastIndexOf(' ');
            String out = space >= 0 ? s.substring(space + 1) : s;
            if (out.equals(alias)) {
                return true;
            }
        }
        return false;
    }
}
