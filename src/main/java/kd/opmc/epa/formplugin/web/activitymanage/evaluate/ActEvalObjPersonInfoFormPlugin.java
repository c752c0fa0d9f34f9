/*
 * Fills a person card on a child form with the evaluated employee's head image, name, number and
 * up to MAXNUM configurable key/value rows, all read through the parent view. After binding,
 * setPersonInfo finds the evaluation object, either by the id cached in the parent's page cache or
 * from the parent's own entity, and follows it to the activity and then the assess form. It
 * collects display strings keyed by field number, then walks the assess form's employee-info
 * config entries to decide which rows appear. A row also needs permission: getFieldPermMap
 * resolves the current workflow task to its node's dynamic permission config, and hasShowPerm
 * reads the result.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.PerfEmployeeFiledService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.external.hrpi.IOPMCAssignmentService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCAssignmentServiceImpl;

/**
 * Must be opened with a parent view, because every lookup below reads the parent's page cache,
 * show parameters or model.
 */
public final class ActEvalObjPersonInfoFormPlugin extends HRDataBaseEdit {
    private static final Log log = LogFactory.getLog(ActEvalObjPersonInfoFormPlugin.class);
    /** 人员信息显示项控件数上限 */
    private static final Integer MAXNUM = 15;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (e.getFormShowParameter() != null && e.getFormShowParameter().getParentFormId() != null) {
            // Only a form opened from a parent gets its right check waived; a form opened on its
            // own keeps the default check.
            e.getFormShowParameter().setHasRight(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every bind repeats the whole chain of queries below, since nothing from an earlier bind
        // is kept.
        setPersonInfo();
    }

    /**
     * Returns null when the parent cache has no ACT_EVAL_OBJ_ID, which makes the caller fall back
     * to the parent's entity; a cached value that is not numeric makes Long.parseLong throw.
     */
    private DynamicObject requireEvalObjByPageCache() {
        IFormView parentView = getView().getParentView();
        String evalObjIdStr = parentView.getPageCache().get("ACT_EVAL_OBJ_ID");
        if (HRStringUtils.isEmpty(evalObjIdStr)) {
            return null;
        }

        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
            new ActEvalObjManageApplicationService();
        return actEvalObjManageApplicationService.queryByPkValue(Long.parseLong(evalObjIdStr));
    }

    public void setPersonInfo() {
        IFormView view = this.getView();
        IFormView parentView = getView().getParentView();
        DynamicObject evalObj = requireEvalObjByPageCache();
        if (HRObjectUtils.isEmpty(evalObj)) {
            // The fallback also covers an id that queries to an empty object, so in that case the
            // parent form must be bound to the evaluation object itself.
            evalObj = parentView.getModel().getDataEntity();
        }

        // The assess form is reached through the activity, and its empinfoconf later selects the
        // config entries that drive the rows.
        Long activityId = evalObj.getLong("activity.id");
        DynamicObject activityObj = new ActEvalObjDetailApplicationService().queryActivityById(activityId);
        long assessFormId = activityObj.getLong("assessform.id");
        DynamicObject assessFormDynObj = new ActEvalObjDetailApplicationService().queryExecuteAssessForm(assessFormId);

        Image headSculpture = (Image) view.getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("employee.headsculpture")));
        setLabelText(view, "name", evalObj.getString("employee.name"));
        setLabelText(view, "number", evalObj.getString("employee.empnumber"));
        // 把 人员工作信息 存储在map中
        Map<String, Object> evalFieldConfMap = new HashMap<String, Object>(16);
        evalFieldConfMap.put("company", evalObj.getString("perffilev.company.name"));
        evalFieldConfMap.put("adminorg", evalObj.getString("affiliateadminorg.name"));
        evalFieldConfMap.put("position", evalObj.getString("perffilev.position.name"));

        // 除档案外的集团化人员信息
        PerfEmployeeFiledService perfEmployeeFiledService = new PerfEmployeeFiledService();
        // The service fills the same map in place, so any keys it writes take part in the row
        // lookup like the ones above.
        perfEmployeeFiledService.setPerfEmployeeFiled(evalObj, evalFieldConfMap);
        // On a lookup failure this call writes dashes for both values, so the rest of the card
        // still renders.
        setWorkYearAndEntServiceLen(evalObj, evalFieldConfMap);

        evalFieldConfMap.put("job", evalObj.getString("perffilev.job.name"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date startdate = evalObj.getDate("perffilev.employedate");
        if (startdate != null) {
            evalFieldConfMap.put("entrytime", format.format(startdate));
        } else {
            evalFieldConfMap.put("entrytime", "-");
        }

        // Calling put on a key that already exists while iterating is not a structural change, so
        // the iteration goes on. After this loop no value is null, so a null in the row check
        // means only that the key is absent.
        for (Map.Entry<String, Object> entry : evalFieldConfMap.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                evalFieldConfMap.put(entry.getKey(), "-");
            }
        }

        // 根据权限控制显示隐藏
        Map<Long, Boolean> fieldPermMap = getFieldPermMap(parentView);

        EmpInfoConfigEntityService empInfoConfigEntityService = new EmpInfoConfigEntityService();
        // Each config entry carries a seq that picks the controls, an isshow flag and an areafield
        // whose number and id link it to the map and to the permissions.
        DynamicObject empInfoConfDy = empInfoConfigEntityService.queryOne(assessFormDynObj.getLong("empinfoconf"));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        // The split line starts hidden and is shown only when some visible row has seq above 6;
        // for example, a visible seq 7 shows it.
        view.setVisible(Boolean.FALSE, new String[] {"splitline"});
        for (DynamicObject empInfo : empInfoConfEntry) {
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if (field == null) {
                continue;
            }
            String fieldKey = field.getString("number");
            int seq = empInfo.getInt("seq");
            // All three conditions must hold. For example, "position" with isshow true but a
            // permission entry of false goes to the else branch and is hidden.
            if (evalFieldConfMap.get(fieldKey) != null && empInfo.getBoolean("isshow") && hasShowPerm(fieldPermMap, field)) {
                // Relies on controls named key plus seq and value plus seq existing for every
                // configured seq.
                Label keyLabel = (Label) view.getControl("key" + seq);
                keyLabel.setText(field.getString("name") + "：");
                Label valueLabel = (Label) view.getControl("value" + seq);
                valueLabel.setText(String.valueOf(evalFieldConfMap.get(fieldKey)));
                view.setVisible(Boolean.TRUE, new String[] {keyLabel.getKey(), valueLabel.getKey()});
                if (seq > 6) {
                    view.setVisible(Boolean.TRUE, new String[] {"splitline"});
                }
            } else {
                // A rejected row is hidden through its ap container rather than through the two
                // labels.
                view.setVisible(Boolean.FALSE, new String[] {"ap" + seq});
            }
        }
        // 隐藏超出配置项个数的多余控件
        for (int i = empInfoConfEntry.size() + 1; i <= MAXNUM.intValue(); i++) {
            // With 9 config entries, ap10 to ap15 are hidden. This matches the rows only when the
            // entries' seq values run from 1 to the entry count.
            view.setVisible(Boolean.FALSE, new String[] {"ap" + i});
        }
    }

    /**
     * description: EMPLOYEE_SERVICE.queryCardFields<br>
     *
     * @param evalObj
     * @return void
     */
    private void setWorkYearAndEntServiceLen(DynamicObject evalObj, Map<String, Object> evalFieldConfMap) {
        // Looks up card data for the single assignment on the performance file and writes workyear
        // and entservicelen as plain numbers into the shared map.
        long assignmentId = evalObj.getLong("perffilev.assignment.id");
        List<Long> assignmentIds = Collections.singletonList(assignmentId);

        try {
            IOPMCAssignmentService assignmentService = new OPMCAssignmentServiceImpl();
            Map<Long, Map<String, Object>> serviceCardFields = assignmentService.queryCardFields(assignmentIds);
            Map<String, Object> assignmentFieldCardMap = serviceCardFields.get(assignmentId);
            if (assignmentFieldCardMap != null && assignmentFieldCardMap.containsKey("workyear")) {
                BigDecimal socialWorkAge = (BigDecimal) assignmentFieldCardMap.get("workyear");
                // stripTrailingZeros plus toPlainString turns 5.50 into "5.5" and 10.00 into "10",
                // where plain stripTrailingZeros alone would print 1E+1.
                evalFieldConfMap.put("workyear", socialWorkAge.stripTrailingZeros().toPlainString());
            }
            // Reads the same inner map again; its comserviceyear value is stored under the
            // entservicelen key, which is the key the config must use.
            Map<String, Object> entSerivceLenMap = serviceCardFields.get(assignmentId);
            if (entSerivceLenMap != null && entSerivceLenMap.containsKey("comserviceyear")) {
                BigDecimal comServiceYear = (BigDecimal) entSerivceLenMap.get("comserviceyear");
                evalFieldConfMap.put("entservicelen", comServiceYear.stripTrailingZeros().toPlainString());
            }
        } catch (Exception e) {
            log.error("EMPLOYEE_SERVICE.queryCardFields   error, requestParam:" + assignmentIds);
            log.error(e);
            evalFieldConfMap.put("entservicelen", "-");
            evalFieldConfMap.put("workyear", "-");
        }

    }

    /**
     * description: hasShowPerm<br>
     *
     * @param fieldIdMap
     * @param field
     * @return boolean
     */
    private boolean hasShowPerm(Map<Long, Boolean> fieldIdMap, DynamicObject field) {
        // Visible by default: an empty map or no entry for this field id yields true, and only an
        // explicit false hides it. With {101: false}, field 102 returns true.
        long fieldId = field.getLong("id");
        if (ObjectUtils.isEmpty(fieldIdMap) || ObjectUtils.isEmpty(fieldIdMap.get(fieldId))) {
            return true;
        }
        return fieldIdMap.get(fieldId);
    }

    /**
     * description: requireTaskId<br>
     *
     * @param parentView
     * @return java.lang.Long
     */
    private Long requireTaskId(IFormView parentView) {
        // The parent's cached ACT_SEL_TASK_ID wins when it is non-zero; otherwise the taskId
        // custom parameter is used, parsed when it is a String and cast to Long otherwise. The
        // result may be null or 0 when neither source gives an id.
        Long taskId = null;
        String taskIdStr = parentView.getPageCache().get("ACT_SEL_TASK_ID");
        if (HRStringUtils.isNotEmpty(taskIdStr)) {
            taskId = Long.parseLong(taskIdStr);
        }
        if (null != taskId && 0 != taskId) {
            return taskId;
        }
        FormShowParameter formShowParameter = parentView.getFormShowParameter();
        Object taskIdObj = formShowParameter.getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskIdObj)) {
            return taskId;
        }
        taskId = formShowParameter.getCustomParam("taskId") instanceof String
            ? Long.parseLong((String) formShowParameter.getCustomParam("taskId"))
            : (Long) formShowParameter.getCustomParam("taskId");
        return taskId;
    }

    /**
     * description: 获取人员信息区域字段的权限<br>
     *
     * @param parentView
     * @return java.util.Map
     */
    private Map<Long, Boolean> getFieldPermMap(IFormView parentView) {
        Long taskId = requireTaskId(parentView);

        // 获取区域权限
        Map<Long, Boolean> areaFieldPermMap = new HashMap<Long, Boolean>(16);
        // No task means an empty map, which hasShowPerm treats as every field visible.
        if (null == taskId || 0 == taskId) {
            return areaFieldPermMap;
        }

        QFilter taskFilter = new QFilter("id", "=", taskId);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Each link in the chain, from task to activity to assess form and from task to node, is
        // read with queryOne, so each one must find its row.
        DynamicObject flowruTaskObj = flowRuTaskEntityService.queryOne("activity, flowruproc, flowrunode", new QFilter[] {taskFilter});

        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject activityObj = assessActivityEntityService.queryOne("assessform, dynamicpermission", new QFilter[] {activityFilter});

        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessFormObj = assessFormEntityService.queryOne("empinfoconf", new QFilter[] {assessFormFilter});
        // This config id identifies which permission area belongs to the person card.
        long empInfoConfId = assessFormObj.getLong("empinfoconf");

        QFilter nodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject nodeObj = flowRuNodeEntityService.queryOne("name, flownodedef, index", new QFilter[] {nodeFilter});

        Long newProcPermId = activityObj.getLong("dynamicpermission.id");

        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        long flowNodeDefId = nodeObj.getLong("flownodedef.id");
        List<Long> flowNodeIdList = new ArrayList<Long>(10);
        flowNodeIdList.add(flowNodeDefId);
        // Permissions are requested for just this node's definition, and the entries are later
        // read back under the same id.
        DynamicPermissionConfigVO dynamicPermissions =
            dynPermissionConfigService.getDynamicPermissions(newProcPermId, flowNodeIdList);
        if (dynamicPermissions == null) {
            return areaFieldPermMap;
        }

        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if (contentAreaEntriesMap == null) {
            return areaFieldPermMap;
        }

        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
        if (contentAreaEntries == null) {
            return areaFieldPermMap;
        }

        for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
            if (contentAreaEntry == null) {
                continue;
            }
            Long areaPageInsId =
                contentAreaEntry.getAreapageInsId() == null ? Long.valueOf("0") : contentAreaEntry.getAreapageInsId();
            if (empInfoConfId != areaPageInsId) {
                continue;
            }

            List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
            Boolean areaDisplay =
                contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
            // A missing area display flag counts as false. A hidden area marks each of its field
            // entries as hidden and ends the scan at once.
            if (areaDisplay != null && !areaDisplay) {
                if (fieldEntries != null) {
                    for (ContentFieldEntry fieldEntry : fieldEntries) {
                        if (fieldEntry != null) {
                            areaFieldPermMap.put(fieldEntry.getAreaFieldId(), Boolean.FALSE);
                        }
                    }
                }
                return areaFieldPermMap;
            }

            if (fieldEntries == null) {
                continue;
            }

            for (ContentFieldEntry fieldEntry : fieldEntries) {
                if (fieldEntry == null) {
                    continue;
                }

                Long areaFieldId = fieldEntry.getAreaFieldId();
                Boolean fieldDisplay =
                    fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
                areaFieldPermMap.put(areaFieldId, fieldDisplay);
            }
        }

        return areaFieldPermMap;
    }

    private void setLabelText(IFormView view, String label, String value) {
        // Unlike the direct casts in setPersonInfo, a missing control is skipped here rather than
        // dereferenced.
        Label labelControl = (Label) view.getControl(label);
        if (labelControl != null) {
            labelControl.setText(value);
        }
    }
}
