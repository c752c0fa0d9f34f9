/*
 * Edits the calibration flow of one calibration group, whose id arrives as the calibGroupId custom
 * parameter. beforeBindData loads the group's workflow, sorts its nodes by sequence and writes one
 * procentry row per node with a name, a calibrate or audit type, and the first dealing user and
 * that user's employee. Users pick an employee in each row. The hidden user field is always
 * derived from the chosen employee through the two F7 listeners. On confirm, doConfirm checks
 * permission and group status, rebuilds numbered nodes from the rows, checks that each has a type
 * and a name, saves, then notifies and refreshes the parent view and closes.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.common.constants.CalibrationConstants;
import kd.opmc.epa.common.enums.calibration.CalibTypeEnum;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;
import kd.opmc.epa.formplugin.web.utils.CalibActivityUtils;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

public final class CalibGroupProcPlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Key of the entry grid that holds one row per flow node.
     */
    public static final String PROCENTRY = "procentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit dealUser = this.getControl("dealuser");
        dealUser.addBeforeF7SelectListener(this);
        dealUser.addAfterF7SelectListener(this);

        BasedataEdit dealEmployee = this.getControl("dealemployee");
        dealEmployee.addBeforeF7SelectListener(this);
        dealEmployee.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final String calibGroupId = (String)formShowParameter.getCustomParam("calibGroupId");
        if( HRStringUtils.isBlank(calibGroupId) ){
            // The form cannot work without a group id, so a blank parameter stops it before any
            // query runs.
            throw new KDBizException("param calibGroupId cannot be null");
        }

        //根据校准组id,查询校准组
        List<Long> groupIds = new ArrayList<>(10);
        // The id must be a numeric string. Otherwise Long.parseLong throws NumberFormatException.
        groupIds.add(Long.parseLong(calibGroupId));
        final CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        DynamicObject[] groupDyds = calibGroupApplicationService.queryGroupById(groupIds);
        if( null == groupDyds || groupDyds.length == 0 ){
            throw new KDBizException("sorry,can not find calibration group.");
        }

        //校准流程
        String number = groupDyds[0].getString("number");
        long workFlowId = groupDyds[0].getLong("workflow");
        List<Long> flowIds = new ArrayList<>(10);
        flowIds.add(workFlowId);
        // The returned map is looked up by the group's number, not by the workflow id. If the map,
        // the flow or its node list is missing, the form stays as bound without filling rows.
        final Map<String,CalibrationFlowBo> calibrationFlowMap = calibGroupApplicationService.getCalibrationFlows(flowIds);
        if( null == calibrationFlowMap ){
            return;
        }
        final CalibrationFlowBo calibrationFlowBo = calibrationFlowMap.get(number);
        if( null == calibrationFlowBo ){
            return;
        }
        final List<CalibrationFlowNodeBo> nodeList = calibrationFlowBo.getNodeList();
        if( null == nodeList ){
            return;
        }

        //按序从小到大排序
        nodeList.sort(new Comparator<CalibrationFlowNodeBo>() {
            @Override
            public int compare(CalibrationFlowNodeBo o1, CalibrationFlowNodeBo o2) {
                if( o1 == null || o2 == null ){
                    // A null node compares equal to anything, so it stays near its place. It is
                    // skipped later when rows are built.
                    return 0;
                }
                // The result is the difference of the sequences. For sequences 3 and 1 it gives 2,
                // so the node with sequence 1 comes first.
                return o1.getNodeSeq()-o2.getNodeSeq();
            }
        });

        //查询用户
        final Map<Object, DynamicObject> userMap = CalibActivityUtils.getDealUserMap(nodeList);
        Map<Long,Long> userIdEmployeeIdMap = new HashMap<>(16);
        if( userMap != null ){
            List<Long> userIdSet = userMap.values().stream().map(userDyn -> userDyn.getLong("id")).collect(Collectors.toList());
            // userIdEmployeeIdMap translates those user ids into employee ids for the visible
            // dealemployee field. It stays empty when userMap is null.
            userIdEmployeeIdMap = OPMCEmployeeServiceImpl.getInstance().queryEmployeeIdsByUserIds(userIdSet);
        }

        //将流程转换为分录进行展示
        final DynamicObjectCollection procEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection(PROCENTRY);
        // Existing rows are cleared so rows do not pile up when binding runs again.
        procEntryColl.clear();
        for(CalibrationFlowNodeBo nodeBo : nodeList ){
            if( nodeBo == null ){
                continue;
            }

            //流程名称
            ILocaleString nodeName = nodeBo.getNodeName();
            //处理用户
            List<Long> userIdList = nodeBo.getUserIdList();
            //节点类型id
            Long nodeTypeId = nodeBo.getNodeTypeId();

            DynamicObject procEntry = procEntryColl.addNew();
            procEntry.set("customname", nodeName);
            // Every row starts as a calibrate node. Only a node type equal to the audit constant
            // changes it to audit. Unknown or null types keep calibrate.
            procEntry.set("calibtype", CalibTypeEnum.CALIBRATE.getValue());
            if( null != nodeTypeId ){
                if( NodeTypeConstants.CALIBRATION_CALIBRATE.longValue() == nodeTypeId.longValue() ){
                    procEntry.set("calibtype",CalibTypeEnum.CALIBRATE.getValue());
                }
                else if ( NodeTypeConstants.CALIBRATION_AUDIT.longValue() == nodeTypeId.longValue() ){
                    procEntry.set("calibtype",CalibTypeEnum.AUDIT.getValue());
                }
            }

            // A node with no users keeps its name and type but leaves both dealer fields empty.
            if( null == userIdList || userIdList.isEmpty() ){
                continue;
            }

            //设置处理人和用户
            Long employeeId = userIdEmployeeIdMap.get(userIdList.get(0));
            // The employee is set both as the field and as its _id value. If the user has no
            // mapped employee, both get null.
            procEntry.set("dealemployee", employeeId);
            procEntry.set("dealemployee_id",employeeId);
            procEntry.set("dealuser",userMap.get(userIdList.get(0)));
        }
        //重置表单数据为未修改状态
        this.getModel().setDataChanged(false);
        //刷新视图
        this.getView().updateView(PROCENTRY);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String propertyName = e.getProperty().getName();
        switch (propertyName){
            case "dealuser":
                //钩掉用户F7,单据界面仍然选择的是员工,用户为带出的隐藏字段
                e.setCancel(true);
                BasedataEdit control = this.getView().getControl("dealemployee");
                control.click();
                break;
            case "dealemployee":
                ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
                final DynamicObject dealEmployee = (DynamicObject)this.getModel().getValue("dealemployee",e.getRow());
                // The list opens with the row's current employee preselected, or with nothing when
                // the row has none.
                listShowParameter.setSelectedRow( (dealEmployee==null) ? null  : dealEmployee.getLong("id") );
                break;
        }
    }

    /**
     * Applies only to dealemployee. Whenever an employee is chosen or cleared, dealuser is updated
     * in the same row so the two fields stay paired.
     */
    public void afterF7Select(AfterF7SelectEvent evt){
        final String fieldKey = ((Control) evt.getSource()).getKey();
        if("dealemployee".equals(fieldKey)){
            final int currentRowIndex = evt.getCurrentRowIndex();
            final ListSelectedRow listSelectedRow = evt.getListSelectedRow();
            // An empty selection clears both fields of the row rather than leaving a user with no
            // employee.
            if( null == listSelectedRow || listSelectedRow.getPrimaryKeyValue()==null ){
                this.getModel().setValue("dealuser", null, currentRowIndex);
                this.getModel().setValue("dealemployee", null, currentRowIndex);
                return;
            }

            Long employeeId = (Long)listSelectedRow.getPrimaryKeyValue();
            // The chosen employee's user is looked up. If the returned map has no entry for it,
            // dealuser is set to null while the employee is still set.
            final Map<Long, Long> employeeIdUserIdMap = OPMCEmployeeServiceImpl.getInstance().queryUserIdsByEmployeeIds( Collections.singletonList(employeeId) );
            this.getModel().setValue("dealuser",employeeIdUserIdMap.get(employeeId), currentRowIndex);
            this.getModel().setValue("dealemployee",employeeId, currentRowIndex);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // confirm runs the save path. newentry is checked against the node limit. Other operations
        // pass through untouched.
        switch (operateKey){
            case "confirm":
                doConfirm();
                break;
            case "newentry":
                    final DynamicObjectCollection procEntrys = getView().getModel().getDataEntity(true).getDynamicObjectCollection(PROCENTRY);
                    // Once the grid holds MAX_CALIB_NODE_COUNT rows, adding another is cancelled
                    // with a tip. The tip text gives the limit as 20.
                    if(procEntrys!=null && procEntrys.size()>= CalibrationConstants.MAX_CALIB_NODE_COUNT ){
                        this.getView().showTipNotification(ResManager.loadKDString("校准流程节点数量限制：20。", "CalibGroupProcPlugin_1", "opmc-epa-formplugin"));
                        args.setCancel(true);
                    }
                    break;
        }

    }

    /**
     * Checks run in a fixed order: permission, then a blank group id, then group status, then
     * required fields. Each failure shows a message or just returns, and leaves the form open
     * without saving.
     */
    private void doConfirm(){
        //权限校验
        String permMsg = CalibUtils.calibGrpMemListUpdatePermCheck();
        if( !StringUtils.isEmpty(permMsg) ){
            getView().showErrorNotification(permMsg);
            return;
        }

        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final String calibGroupId = (String)formShowParameter.getCustomParam("calibGroupId");
        if( HRStringUtils.isBlank(calibGroupId) ){
            return;
        }

        //检测是否可以编辑
        CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        DynamicObject calibGroupObj = calibGroupApplicationService.loadCalibGroup(Long.parseLong(calibGroupId));
        String dataStatus = calibGroupObj.getString("datastatus");
        // Groups in the calibrating or completed state cannot have their flow changed, so the save
        // stops here.
        if( CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus) ){
            getView().showErrorNotification( ResManager.loadKDString("校准组“校准中”，不支持此操作。", "CalibGroupProcPlugin_5", "opmc-epa-opplugin") );
            return;
        }
        if( CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus) ){
            getView().showErrorNotification( ResManager.loadKDString("校准组“已完成”，不支持此操作。", "CalibGroupProcPlugin_6", "opmc-epa-opplugin") );
            return;
        }

        //组装流程节点列表
        final DynamicObjectCollection procEntrys = getView().getModel().getDataEntity(true).getDynamicObjectCollection(PROCENTRY);
        // With no rows, an empty node list is saved for the group, and the save succeeds as usual.
        if( procEntrys == null || procEntrys.isEmpty() ){
            final List<CalibrationFlowNodeBo> nodeList = new ArrayList<>(10);
            calibGroupApplicationService.saveCalibGropProc(Long.parseLong(calibGroupId), nodeList);
        }
        else{
            List<CalibrationFlowNodeBo> nodeList = new ArrayList<>(10);
            // Sequences are renumbered from 1 in row order, and null rows do not use a number.
            // Rows 0, 1 and 2 become nodes 1, 2 and 3, matching the sort used when binding.
            int seqIndex = 1;
            for(int i=0; i<procEntrys.size(); ++i){
                DynamicObject entry = procEntrys.get(i);
                if( entry == null ){
                    continue;
                }
                CalibrationFlowNodeBo nodeBo = new CalibrationFlowNodeBo();
                nodeBo.setNodeName(ILocaleStringConverterUtils.ormLocaleStringToLocaleString(entry.getLocaleString("customname")));
                // The row type is turned back into a node type id. Any other value leaves the type
                // null, and the check below then rejects it.
                String calibType = entry.getString("calibtype");
                if( CalibTypeEnum.CALIBRATE.getValue().equals(calibType) ){
                    nodeBo.setNodeTypeId(NodeTypeConstants.CALIBRATION_CALIBRATE);
                } else if( CalibTypeEnum.AUDIT.getValue().equals(calibType) ){
                    nodeBo.setNodeTypeId(NodeTypeConstants.CALIBRATION_AUDIT);
                }
                // Each node gets a list of at most one user id, read from the row's hidden
                // dealuser field. A row with no user leaves the list empty.
                long dealUserId = entry.getLong("dealuser.id");
                List<Long> userIdList = new ArrayList<>(10);
                if( dealUserId != 0L ){
                    userIdList.add(dealUserId);
                }
                nodeBo.setUserIdList(userIdList);
                nodeBo.setNodeSeq(seqIndex++);

                nodeList.add(nodeBo);
            }

            //检测是否有必填项没填(设置流程名称,设置校准类型)
            if( nodeList != null ){
                for(CalibrationFlowNodeBo nodeBo : nodeList){
                    if(nodeBo==null){
                        continue;
                    }
                    // Only the name in the current language is checked for being blank.
                    String nodeName = nodeBo.getNodeName().getLocaleValue();
                    Long nodeTypeId = nodeBo.getNodeTypeId();

                    if( null == nodeTypeId ){
                        getView().showTipNotification(ResManager.loadKDString("请设置“校准类型”。", "CalibGroupProcPlugin_4", "opmc-epa-formplugin"));
                        return;
                    }

                    if( HRStringUtils.isBlank(nodeName) ){
                        getView().showTipNotification(ResManager.loadKDString("请填写“自定义名称”。", "CalibGroupProcPlugin_3", "opmc-epa-formplugin"));
                        return;
                    }
                }
            }
            calibGroupApplicationService.saveCalibGropProc(Long.parseLong(calibGroupId), nodeList);
        }

        //刷新主界面
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CalibGroupProcPlugin_0", "opmc-epa-formplugin"));
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }
}
