// Stand-in for the host platform's kd.bos.form.plugin.AbstractMobFormPlugin: base of mobile form plug-ins.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
