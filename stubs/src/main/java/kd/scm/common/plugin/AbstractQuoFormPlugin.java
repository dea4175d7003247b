// Replacement for the shared SCM library's kd.scm.common.plugin.AbstractQuoFormPlugin: plain base of the quotation dynamic forms.
package kd.scm.common.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the quotation module's dynamic-form plug-ins. It adds nothing to the host's form plug-in:
 * every callback passes through, no operation is handled or cancelled and no page-cache key is used.
 */
public abstract class AbstractQuoFormPlugin extends AbstractFormPlugin {
}
