// Stand-in for the host platform's application cache: strings shared by all pages of the process.
package kd.bos.form.plugin;

public interface IAppCache {
    void put(String key, String value);

    String get(String key);
}
