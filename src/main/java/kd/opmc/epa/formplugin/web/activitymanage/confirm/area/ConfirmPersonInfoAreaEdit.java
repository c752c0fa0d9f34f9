/*
 * Shows the personal details of the evaluated employee in the confirmation form; the parent view's
 * data entity is the evaluation object. After binding, it sets the photo, name and number, then
 * gathers a map from field key to display text. The values come from the performance file, the
 * assignment card (work years and company service years) and the employment date, and every null
 * becomes "-". Each entry of the executing assessment form's employee-info configuration fills the
 * key and value labels of its slot, or hides the slot. Slots past the configured count, up to 15,
 * are also hidden. Field permissions apply only when the evaluated employee is the current user,
 * and they come from the dynamic-permission setup of the confirming node.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.PerfEmployeeFiledService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCAssignmentServiceImpl;

public final class ConfirmPersonInfoAreaEdit extends HRDataBaseEdit {

    private static final Log log = LogFactory.getLog(ConfirmPersonInfoAreaEdit.class);
    /**
     * Number of "ap" slot panels the layout provides; slots numbered from the entry count plus one
     * up to this value are hidden.
     */
    private static final Integer MAXNUM = 15;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        // The right flag is set only when the form is opened under a parent form.
        if (e.getFormShowParameter() != null && e.getFormShowParameter().getParentFormId() != null) {
            e.getFormShowParameter().setHasRight(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setEmployeeInfo();     //员工信息
    }

    public void setEmployeeInfo() {
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        // The parent view must exist and hold the evaluation object, and the activity reference
        // must be set for the query below.
        DynamicObject evalObj = parentView.getModel().getDataEntity();

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        //执行考核表
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(
                evalObj.getDynamicObject("activity").getLong("assessform.id"));
        //头像
        Image headSculpture = (Image) view.getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("employee.headsculpture")));
        //姓名,工号
        setLabelText(view, "name", evalObj.getString("employee.name"));
        setLabelText(view, "number", evalObj.getString("employee.empnumber"));

        // Keys in this map must match the areafield numbers of the configuration entries, because
        // values are looked up by that number.
        Map<String, Object> evalFieldConfMap = new HashMap<>(16);
        //绩效信息填写档案获取的信息
        evalFieldConfMap.put("company", evalObj.getString("perffilev.company.name"));     //公司
        evalFieldConfMap.put("adminorg", evalObj.getString("perffilev.adminorg.name")); //行政组织
        evalFieldConfMap.put("position", evalObj.getString("perffilev.position.name"));//岗位
        //将绩效信息填写的数据进行包装
        new PerfEmployeeFiledService().setPerfEmployeeFiled(evalObj, evalFieldConfMap);

        //任职信息获取的信息
        String entServiceLen = "-";      //入职年限
        String workYear = "-";      //工龄
        Long assignmentId = evalObj.getLong("perffilev.assignment.id");   //任职经历id
        Map<Long, Map<String, Object>> assignmentFieldCardMap = new OPMCAssignmentServiceImpl()
                .queryCardFields(Collections.singletonList(assignmentId));    //通过任职经历id获取任职经历数据
        Map<String, Object> assignmentFieldCard = assignmentFieldCardMap.get(assignmentId);
        if (assignmentFieldCard != null && assignmentFieldCard.containsKey("workyear")) {
            BigDecimal workyearBigDecimal = (BigDecimal) assignmentFieldCard.get("workyear");    //工龄
            // stripTrailingZeros drops padding before plain printing: 5.50 becomes "5.5", and
            // 10.00 becomes "10" rather than "1E+1".
            workYear = workyearBigDecimal == null ? "0" : workyearBigDecimal.stripTrailingZeros().toPlainString();
        }
        if (assignmentFieldCard != null && assignmentFieldCard.containsKey("comserviceyear")) {
            BigDecimal comServiceYearBigDecimal = (BigDecimal) assignmentFieldCard.get("comserviceyear");    //司龄
            entServiceLen = comServiceYearBigDecimal == null ? "0" :
                    comServiceYearBigDecimal.stripTrailingZeros().toPlainString();
        }
        evalFieldConfMap.put("entservicelen", entServiceLen);
        evalFieldConfMap.put("workyear", workYear);
        //人事任职信息获取的信息
        evalFieldConfMap.put("job", evalObj.getString("perffilev.job.name"));
        //入职日期
        Date startdate = evalObj.getDate("perffilev.employedate");
        // Dates are shown as year-month-day, for example 2-digit month and day after a 4-digit
        // year.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (startdate != null) {
            evalFieldConfMap.put("entrytime", format.format(startdate));
        }else{
            evalFieldConfMap.put("entrytime","-");
        }

        // Replacing the value of an existing key is not a structural change, so this put does not
        // break the iteration.
        for (Map.Entry<String, Object> entry : evalFieldConfMap.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                evalFieldConfMap.put(entry.getKey(), "-");
            }
        }

        // An empty map means every field passes the permission test.
        Map<Long, Boolean> fieldPermMap = getFieldPermMap(evalObj);

        EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE = new EmpInfoConfigEntityService();
        DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(
                assessformDy.getLong("empinfoconf"));
        // The executing form's employee-info configuration must exist, since its entry rows are
        // read without a null check.
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        //默认隐藏分割线
        view.setVisible(Boolean.FALSE, "splitline");
        for (DynamicObject empInfo : empInfoConfEntry) {
            //配置实体中的字段
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if(field != null){
                String fieldKey = field.getString("number");
                int seq = empInfo.getInt("seq");
                // A field is shown only if the map has a value for its key, the entry is flagged
                // isshow, and the permission map does not deny it.
                if(evalFieldConfMap.get(fieldKey) != null && empInfo.getBoolean("isshow")
                        && hasShowPerm(fieldPermMap, field)){
                    //设置字段值，标签显示
                    Label keyLabel = (Label) view.getControl("key" + seq);
                    keyLabel.setText(field.getString("name") + "：");
                    Label valueLabel = (Label) view.getControl("value" + seq);
                    valueLabel.setText(String.valueOf(evalFieldConfMap.get(fieldKey)));
                    view.setVisible(Boolean.TRUE, keyLabel.getKey(), valueLabel.getKey());
                    if(seq > 6){
                        view.setVisible(Boolean.TRUE, "splitline");
                    }
                } else {
                    //隐藏
                    view.setVisible(Boolean.FALSE, "ap" + seq);
                }
            }
        }
        //前端最多MAXNUM个标签，未配置的动态隐藏
        for (int i = empInfoConfEntry.size() + 1; i <= MAXNUM; i++){
            view.setVisible(Boolean.FALSE, "ap" + i);
        }
    }

    private boolean hasShowPerm(Map<Long, Boolean> fieldIdMap, DynamicObject field) {
        // Missing map or missing entry gives true; otherwise the stored flag decides. Example:
        // with {101: false}, field 101 is hidden and field 102 is shown.
        long fieldId = field.getLong("id");


        if(ObjectUtils.isEmpty(fieldIdMap) || ObjectUtils.isEmpty(fieldIdMap.get(fieldId))) {
            return true;
        }
        return fieldIdMap.get(fieldId);
    }

     /**
     * @description 获取人员信息字段权限数据
     */
    private Map<Long, Boolean> getFieldPermMap(DynamicObject evalObj){


        // 对应的区域字段配置
        Map<Long, Boolean> areaFieldPermMap = new HashMap<>(16);

        // 被评估人与当前登录人是否是同一人
        long employeeId = evalObj.getLong("employee.id");
        // Maps the evaluated employee to a platform user id; a null user id skips the permission
        // lookup.
        Map<Long, Long> employeeIdUserIdMap = ListUtils.getBosUserIdsByEmployeeIds(Collections.singletonList(employeeId));
        Long userId = employeeIdUserIdMap.get(employeeId);
        // The grandparent view is checked so that a page whose id contains "confirmlist" gets no
        // field restrictions.
        IFormView parentView = this.getView().getParentView().getParentView();

        // Comparing the Long with the current user's long id unboxes it, so the ids are compared
        // by value.
        if (userId != null && userId == UserServiceHelper.getCurrentUserId() &&
                parentView != null && !parentView.getPageId().contains("confirmlist")) {

            initAreaFieldPermMap(evalObj, areaFieldPermMap);
        }
        return areaFieldPermMap;
    }

    /***
     * 初始化人员信息字段权限数据
     * @param evalObj               考核对象
     * @param areaFieldPermMap     字段是否显示
     */
    public static void initAreaFieldPermMap(DynamicObject evalObj, Map<Long, Boolean> areaFieldPermMap) {

        // 查询活动
        long activityId = evalObj.getDynamicObject("activity").getLong("id");
        // Only the assessment form and dynamic permission of the activity are loaded.
        QFilter activityFilter = new QFilter("id", "=", activityId);
        AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, " +
                "dynamicpermission", new QFilter[]{activityFilter});

        // 查询执行考核表
        if (activityObj != null) {
            Long assessFormId = activityObj.getLong("assessform.id");
            QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
            AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = new AssessFormEntityService();
            DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("empinfoconf",
                    new QFilter[]{assessFormFilter});
            // 查询人员信息配置，区域字段
            if (assessFormObj != null) {
                long empInfoIdId = assessFormObj.getLong("empinfoconf");
                // 获取活动界面的ContentAreaEntry
                Long newProcPermId = activityObj.getLong("dynamicpermission.id");
                DynPermissionConfigService dynPermConfigService = new DynPermissionConfigService();
                // Permissions are requested for the confirming node only, and the same node id is
                // used to pick its entries below.
                DynamicPermissionConfigVO dynamicPermissions = dynPermConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(AssessNodeStatusEnum.CONFIRMING.getNodeId()));
                if (dynamicPermissions != null) {
                    Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
                    if (contentAreaEntriesMap != null) {
                        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(AssessNodeStatusEnum.CONFIRMING.getNodeId());
                        if (contentAreaEntries != null) {
                            for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                                if (contentAreaEntry == null) {
                                    continue;
                                }
                                // A null page instance id is read as 0, so it never matches and
                                // the comparison with the primitive id cannot throw.
                                Long areaPageInsId = contentAreaEntry.getAreapageInsId() == null ? Long.valueOf("0") : contentAreaEntry.getAreapageInsId();
                                if (empInfoIdId == areaPageInsId) {
                                    List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                                    // A null area flag counts as hidden, and a hidden area marks
                                    // each of its field entries as hidden and ends the method at once.
                                    Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
                                    if (areaDisplay != null && !areaDisplay) {
                                        if (fieldEntries != null) {
                                            for (ContentFieldEntry fieldEntry : fieldEntries) {
                                                if (fieldEntry != null) {
                                                    areaFieldPermMap.put(fieldEntry.getAreaFieldId(), Boolean.FALSE);
                                                }
                                            }
                                        }
                                        return;
                                    }
                                    if (fieldEntries != null) {
                                        for (ContentFieldEntry fieldEntry : fieldEntries) {
                                            if (fieldEntry == null) {
                                                continue;
                                            }
                                            Long areaFieldId = fieldEntry.getAreaFieldId();
                                            // A null field flag is stored as false, which hides
                                            // that field.
                                            Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
                                            areaFieldPermMap.put(areaFieldId, fieldDisplay);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void setLabelText(IFormView view,String label,String value) {
        // A missing label control is skipped rather than failing.
        Label number = (Label) view.getControl(label);
        if (number != null) {
            number.setText(value);
        }
    }

}
