/*
 * Dialog for editing the process nodes of an assessment. It copies the parent's entryentity rows
 * (node, isshow, entryboid) and locks isshow on the target formulation and evaluation process
 * nodes. The user can then hide, show and reorder nodes, and on the comfirm operation the rows are
 * written back to the parent and the dialog closes. The page cache holds the state shared between
 * calls. CLOSE_CONFIRM keeps the row index waiting for the user to confirm a hide. Each node
 * number used as a key marks a node that was ticked or whose hide was confirmed, and unticking a
 * marked node needs no prompt.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.common.utils.EntryOpUtil;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * process setting
 */
public final class AssessProcessPlugin extends HRDynamicFormBasePlugin
{

    /**
     * Serves both as the page-cache key for the pending row index, stored as a string, and as the
     * callback id of the confirm box.
     */
    private static final String CLOSE_CONFIRM = "close_confirm";


    /**
     * before page close event
     *
     * @param e event
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        IPageCache iPageCache = this.getPageCache();
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection)
        {
            // Removes the per-node markers set in propertyChanged and confirmCallBack.
            iPageCache.remove(dynamicObject.getDynamicObject("node").getString("number"));
        }
    }

    /**
     * register listener
     *
     * @param event event
     */
    @Override
    public void registerListener(EventObject event)
    {
        super.registerListener(event);
        addClickListeners("lblmovetop", "lbllower");
    }

    /**
     * add business init logic
     *
     * @param event event
     */
    @Override
    public void afterCreateNewData(EventObject event)
    {
        // The rows come from the parent view's entryentity, not from this dialog's own model,
        // which starts empty.
        IFormView iFormView = this.getView().getParentView();
        DynamicObjectCollection dynamicObjectCollection = iFormView.getModel().getEntryEntity("entryentity");
        this.initHisEntry(dynamicObjectCollection);
    }

    /**
     * init history entry
     *
     * @param collection collection
     */
    private void initHisEntry(DynamicObjectCollection collection)
    {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are filled in init mode between beginInit and endInit, so loading rows whose isshow
        // is already false does not take the propertyChanged path that prompts.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("node", new Object[0]);
        setter.addField("isshow", new Object[0]);
        setter.addField("entryboid", new Object[0]);

        int rowIndex = 0;
        for (int index = 0; index < collection.size(); index++)
        {
            DynamicObject entry = collection.get(index);
            // Rows without a node are not copied into the dialog.
            if (!HRObjectUtils.isEmpty(entry.getDynamicObject("node")))
            {
                setter.addRow(new Object[]{entry.getDynamicObject("node").getLong("id"), entry.get("isshow"), entry.get("entryboid")});
                if (HRObjectUtils.equals(entry.getDynamicObject("node").getLong("id"), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                        || HRObjectUtils.equals(entry.getDynamicObject("node").getLong("id"), NodeTabMapEnum.EVAL_PROCESS.getNodeId()))
                {
                    // Target formulation and evaluation process rows cannot have isshow changed,
                    // so these two nodes can never be hidden here.
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "isshow");
                }
                rowIndex++;
            }
        }
        // Creates all collected rows at once, in the order the setter received them.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // Refreshes the grid, since rows built in init mode are not pushed to the client by
        // themselves.
        this.getView().updateView("entryentity");
    }

    /**
     * property changed callback function
     *
     * @param changedArgs changedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs)
    {
        String fieldKey = changedArgs.getProperty().getName();
        ChangeData changeData = changedArgs.getChangeSet()[0];
        IPageCache iPageCache = this.getPageCache();
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("entryentity");
        // The row of the changed cell, used to look up its node number.
        DynamicObject dynamicObject = dynamicObjectCollection.get(changeData.getRowIndex());
        if (HRStringUtils.equals("isshow", fieldKey))
        {
            // A prompt is shown only when no other confirmation is pending, the box was unticked
            // and the node has no marker yet. For example, unticking row 3 for the first time
            // caches "3" and opens the confirm box.
            if (HRStringUtils.isEmpty(iPageCache.get(CLOSE_CONFIRM)) && !(Boolean) changeData.getNewValue() && HRStringUtils.isEmpty(iPageCache.get(dynamicObject.getDynamicObject("node").getString("number"))))
            {
                iPageCache.put(CLOSE_CONFIRM, String.valueOf(changeData.getRowIndex()));
                this.getView().showConfirm(ResManager.loadKDString("关闭区域后已编辑数据无法恢复，确定关闭？", "AssessProcessPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CLOSE_CONFIRM, this));
                // Ticks the box again while the prompt is open, so the row stays shown unless the
                // user confirms.
                this.getView().getModel().setValue("isshow", Boolean.TRUE, changeData.getRowIndex());
            }
            if (HRStringUtils.isEmpty(iPageCache.get(CLOSE_CONFIRM)) && (Boolean) changeData.getNewValue())
            {
                // Ticking a node while no confirmation is pending records its number as the key
                // and the value, so unticking it later skips the prompt.
                iPageCache.put(dynamicObject.getDynamicObject("node").getString("number"), dynamicObject.getDynamicObject("node").getString("number"));
            }
        }
    }

    /**
     * message dialog callback function
     *
     * @param messageBoxClosedEvent callbackId
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
    {
        super.confirmCallBack(messageBoxClosedEvent);
        if (HRStringUtils.equals(CLOSE_CONFIRM, messageBoxClosedEvent.getCallBackId()))
        {
            IPageCache iPageCache = this.getPageCache();
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult())
            {
                // The hide is applied only after Yes. CLOSE_CONFIRM is still cached here, so the
                // propertyChanged call this causes does not prompt again; that is why it is
                // removed only at the end.
                this.getView().getModel().setValue("isshow", Boolean.FALSE, Integer.parseInt(iPageCache.get(CLOSE_CONFIRM)));
                DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("entryentity");
                DynamicObject dynamicObject = dynamicObjectCollection.get(Integer.parseInt(iPageCache.get(CLOSE_CONFIRM)));
                // Marks the node so that hiding it again in this session needs no confirmation.
                iPageCache.put(dynamicObject.getDynamicObject("node").getString("number"), dynamicObject.getDynamicObject("node").getString("number"));
            }
            else
            {
                // Any answer other than Yes restores the tick on the pending row.
                this.getView().getModel().setValue("isshow", Boolean.TRUE, Integer.parseInt(iPageCache.get(CLOSE_CONFIRM)));
            }
            // Clears the pending row so the next untick can prompt again.
            iPageCache.remove(CLOSE_CONFIRM);
        }
    }

    /**
     * check selected row
     *
     * @param args args
     */
    private void checkLockRows(BeforeDoOperationEventArgs args)
    {
        // Cancels a move as soon as any selected row is one of the two locked nodes. The tip says
        // "up" for moveentryup and "down" for any other key.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        for (int row : rows)
        {
            DynamicObject entry = this.getModel().getEntryEntity("entryentity").get(row);
            if (HRObjectUtils.equals(entry.getDynamicObject("node").getLong("id"), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                    || HRObjectUtils.equals(entry.getDynamicObject("node").getLong("id"), NodeTabMapEnum.EVAL_PROCESS.getNodeId()))
            {
                AbstractOperate op = (AbstractOperate) args.getSource();
                String operateKey = op.getOperateKey();
                if (HRStringUtils.equals(operateKey, MOVE_ENTRY_UP))
                {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的数据无法上移。", "AssessProcessPlugin_1", "opmc-epa-formplugin", new Object[0]));
                }
                else
                {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的数据无法下移。", "AssessProcessPlugin_2", "opmc-epa-formplugin", new Object[0]));
                }
                args.setCancel(true);
                return;
            }
        }

    }

    private static final String MOVE_ENTRY_UP = "moveentryup";
    private static final String MOVE_ENTRY_DOWN = "moveentrydown";

    /**
     * before operate event
     *
     * @param args before operate arguments
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, MOVE_ENTRY_UP) || HRStringUtils.equals(operateKey, MOVE_ENTRY_DOWN))
        {
            // Locked nodes may not be moved up or down at all.
            this.checkLockRows(args);
        }
        if (HRStringUtils.equals(operateKey, MOVE_ENTRY_UP))
        {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // Also blocks moving up when the third row (index 2) is selected. For example, a
            // selection of {1, 2} is cancelled even if neither row is locked. When both checks
            // fail, both tips are shown.
            if (Arrays.stream(rows).anyMatch(row -> HRObjectUtils.equals(row, 2)))
            {
                this.getView().showTipNotification(ResManager.loadKDString("选中的数据无法上移。", "AssessProcessPlugin_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * after operate event
     *
     * @param afterDoOperationEventArgs args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
    {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey)
        {
            case "movetop":
                // Moving to top or bottom is done after the operation by EntryOpUtil, on this
                // dialog's entryentity.
                EntryOpUtil.moveTop(this.getView(), "entryentity");
                break;
            case "movebottom":
                EntryOpUtil.moveBottom(this.getView(), "entryentity");
                break;
            // The operation key is matched exactly as spelled, "comfirm".
            case "comfirm":
                this.updateParentEntry();
                break;
            default:
                break;
        }
    }

    /**
     * write the entries back to the parent entry
     */
    private void updateParentEntry()
    {
        IFormView parentView = this.getView().getParentView();
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("entryentity");
        // The parent entries are cleared and rebuilt from the dialog rows in their current order,
        // so reordering and isshow changes carry over.
        parentView.getModel().deleteEntryData("entryentity");
        // The row type comes from the parent's own entry collection, so the new rows match the
        // parent's structure.
        DynamicObjectType dynamicObjectType = parentView.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        DynamicObjectCollection entryColl = parentView.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : dynamicObjectCollection)
        {
            // Only node, isshow and entryboid are copied into each new parent row; any other field
            // of the parent row is not carried over.
            DynamicObject newEntry = new DynamicObject(dynamicObjectType);
            newEntry.set("node", entry.getDynamicObject("node"));
            newEntry.set("isshow", entry.get("isshow"));
            newEntry.set("entryboid", entry.get("entryboid"));
            entryColl.add(newEntry);
        }
        // The cache is updated and the view refreshed before sendFormAction, so the client
        // receives the rebuilt parent grid before this dialog closes.
        parentView.getModel().updateEntryCache(entryColl);
        parentView.updateView("entryentity");
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }
}
