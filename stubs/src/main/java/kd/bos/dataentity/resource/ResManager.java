// Stand-in for the host platform's kd.bos.dataentity.resource.ResManager: returns the given text (formatted when args are given).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
