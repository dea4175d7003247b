// Stand-in for the host platform's kd.bos.form.operate.AbstractOperate: an operation of a form (key and option).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    public abstract String getOperateKey();

    public abstract OperateOption getOption();
}
