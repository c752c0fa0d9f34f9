/*
 * Confirmation dialog for saving a plus/minus item area whose scorable value is 0; on the confirm
 * operation it runs save on the parent form.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class PlusMinusAreaConfConfirmPlugin extends HRDataBaseEdit
{
    private static final String TIP_TEXT = "tiptext";

    @Override
    public void beforeBindData(EventObject event)
    {
        super.beforeBindData(event);
        Label labelap = this.getControl("labelap");
        // The message is set before binding, so the label shows it when the dialog first appears.
        labelap.setText(ResManager.loadKDString("加减分项区：可评分值为0（评分上下限：0~0），\n确认保存？", "PlusMinusAreaConfConfirmPlugin_0", "opmc-epa-formplugin", new Object[0]));

    }

    @Override
    public void afterBindData(EventObject event)
    {
        super.afterBindData(event);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key)
        {
            case "confirm":
                // The parent's save runs only after this dialog's confirm operation has completed.
                this.getView().getParentView().invokeOperation("save");
                break;
            default:
        }
    }
}
