/*
 * Supplies the personnel details shown for an evaluation object. setPerfEmployeeFiled copies names
 * from the object's performance-file version into a field-value map. requireAssessForm walks from
 * the object to its activity and then to the assessment form. showPersonInfoTips turns the form's
 * personnel-info configuration into a hover tip.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估对象的人员信息：人员信息卡片上档案之外的字段、考核表的人员信息配置及其提示
 */
public class PerfEmployeeFiledService {

    /** 人员信息卡片上档案之外的字段：字段标识及其在绩效档案版本上的取值路径 */
    private static final String[][] EMPLOYEE_FIELDS = {
            {"empgroup", "perffilev.empgroup.name"},
            {"laborreltype", "perffilev.laborreltype.name"},
            {"jobgrade", "perffilev.jobgrade.name"},
            {"joblevel", "perffilev.joblevel.name"},
            {"jobseq", "perffilev.jobseq.name"}};

    /** 表头已显示的字段，不单独触发人员信息提示 */
    private static final List<String> HEAD_FIELDS = Arrays.asList("headsculpture", "name", "number");

    /**
     * 把评估对象档案版本上的集团化人员信息放入字段值 map（已有的键不覆盖）
     */
    public void setPerfEmployeeFiled(DynamicObject evalObj, Map<String, Object> evalFieldConfMap) {
        // Each pair holds a field key followed by the property path read from evalObj.
        for (String[] field : EMPLOYEE_FIELDS) {
            String value = evalObj.getString(field[1]);
            // Null values are skipped, and any key already in the map keeps its earlier value.
            if (value != null && !evalFieldConfMap.containsKey(field[0])) {
                evalFieldConfMap.put(field[0], value);
            }
        }
    }

    /**
     * 评估对象所在考核活动的考核表（活动未设置时取执行计划的），没有时为 null
     */
    public DynamicObject requireAssessForm(Long actEvalObjId) {
        DynamicObject evalObj = new HRBaseServiceHelper("epa_actevalobj").loadSingle(actEvalObjId);
        if (evalObj == null) {
            return null;
        }
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(evalObj.getLong("activity.id"));
        if (activity == null) {
            return null;
        }
        // A zero form id on the activity falls back to the execution scheme's form. If that is
        // zero too, the result is null.
        long assessFormId = activity.getLong("assessform.id");
        if (assessFormId == 0L) {
            assessFormId = activity.getLong("executescheme.assessform.id");
        }
        return assessFormId == 0L ? null : new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
    }

    /**
     * 考核表的人员信息配置中有表头之外的显示字段时，提示悬停显示人员信息卡片（epa_personinfo），否则为空提示
     */
    public Tips showPersonInfoTips(DynamicObject assessForm) {
        // assessForm must be non-null. If no configuration record loads, the plain-text tip is
        // returned.
        DynamicObject empInfoConf = new HRBaseServiceHelper("epa_empinfoconf").loadSingle(assessForm.getLong("empinfoconf.id"));
        // The card is used only if some row has a field, is marked shown and is not one the header
        // already displays. Example: shown rows name and jobgrade give the card, while name alone
        // gives the text tip.
        boolean isShow = empInfoConf != null && empInfoConf.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(empInfo -> empInfo.getDynamicObject("areafield") != null && empInfo.getBoolean("isshow")
                        && !HEAD_FIELDS.contains(empInfo.getString("areafield.number")));
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setShowIcon(Boolean.FALSE);
        tips.setPlace("bottom");
        if (isShow) {
            tips.setBillno("epa_personinfo");
            tips.setType("bill");
        } else {
            tips.setType("text");
            tips.setContent(new LocaleString(""));
        }
        return tips;
    }
}
