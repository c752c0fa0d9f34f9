package kd.sdk.opmc.epa.business.extpoint.args;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;

/**
 * The submit of a single evaluation object's indicators: the operation args (to cancel it), the
 * indicator page and its plug-in, whether this is the last formulation node and whether the
 * reviewer may edit.
 */
public class IndicatorSingleSubmitEventArgs {
    private BeforeDoOperationEventArgs beforeDoOperationEventArgs;
    private IFormPlugin formPlugin;
    private IFormView view;
    private boolean indicatorLastNode;
    private boolean canEdit;

    public BeforeDoOperationEventArgs getBeforeDoOperationEventArgs() {
        return this.beforeDoOperationEventArgs;
    }

    public void setBeforeDoOperationEventArgs(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        this.beforeDoOperationEventArgs = beforeDoOperationEventArgs;
    }

    public IFormPlugin getFormPlugin() {
        return this.formPlugin;
    }

    public void setFormPlugin(IFormPlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    public IFormView getView() {
        return this.view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isIndicatorLastNode() {
        return this.indicatorLastNode;
    }

    public void setIndicatorLastNode(boolean indicatorLastNode) {
        this.indicatorLastNode = indicatorLastNode;
    }

    public boolean isCanEdit() {
        return this.canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }
}
