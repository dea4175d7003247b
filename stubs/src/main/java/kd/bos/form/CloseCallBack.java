// Stand-in for the host platform's kd.bos.form.CloseCallBack: which plug-in of the parent hears a child form close.
package kd.bos.form;

public class CloseCallBack {
    private final String pluginName;
    private final String actionId;

    public CloseCallBack(String pluginName, String actionId) {
        this.pluginName = pluginName;
        this.actionId = actionId;
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getActionId() {
        return actionId;
    }
}
