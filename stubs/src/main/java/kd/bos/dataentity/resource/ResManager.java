// Stand-in for the host platform's kd.bos.dataentity.resource.ResManager: returns the given text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
