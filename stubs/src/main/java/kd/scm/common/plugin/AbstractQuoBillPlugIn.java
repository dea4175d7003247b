// Replacement for the shared SCM library's kd.scm.common.plugin.AbstractQuoBillPlugIn: plain base of the quotation bill plug-ins.
package kd.scm.common.plugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the quotation module's bill plug-ins. It adds nothing to the host's bill plug-in: every
 * callback passes through and no operation is handled or cancelled.
 */
public abstract class AbstractQuoBillPlugIn extends AbstractBillPlugIn {
}
