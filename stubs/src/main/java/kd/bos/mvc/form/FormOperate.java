// Stand-in for the host platform's form operations: one operation (key, type, option) as the plug-ins see it.
package kd.bos.mvc.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.AbstractOperate;

public class FormOperate extends AbstractOperate {
    private final String operateKey;
    private final String type;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    @Override
    public OperateOption getOption() {
        return option;
    }
}
