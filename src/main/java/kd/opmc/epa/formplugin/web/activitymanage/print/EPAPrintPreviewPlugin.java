/*
 * Shows a print preview when the form opens, pointing the iframeap frame at the src custom
 * parameter. If src is absent, the frame keeps whatever it had.
 */
package kd.opmc.epa.formplugin.web.activitymanage.print;

import java.util.EventObject;

import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *
 * 描述 : 绩效打印预览插件
 *
 */
public final class EPAPrintPreviewPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject evt) {
        Object src = this.getView().getFormShowParameter().getCustomParams().get("src");
        IFrame iframeCtrl = (IFrame)this.getView().getControl("iframeap");
        if (src == null) {
            return;
        }
        iframeCtrl.setSrc(src.toString());
    }
}
