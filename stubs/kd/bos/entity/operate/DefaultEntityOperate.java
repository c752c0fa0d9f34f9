// Stand-in for the platform's entity operation (save, submit, delete, audit...): the source of the operation events.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
    public DefaultEntityOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
