/*
 * Builds the preset content-area permissions for one node and appends them to a caller-supplied
 * list: processOthersArea covers the form's indicator and custom areas, and processEmpAndSumArea
 * covers the employee-info and summary areas. Both create areas through newArea, whose display and
 * modify flags come from PermissionAreaMap under the combined node, type and area key. Fields are
 * built through newField, whose flags can only narrow the area's. Role rows of the flow def node,
 * looked up in roleMap, then lock or require further areas and fields.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 按预置规则生成内容区域权限：区域的显示、修改取自 PermissionAreaMap，字段随区域并结合区域配置的显示、必填
 */
public final class ContentAreaUtils {

    /** 汇总区排在最后 */
    private static final int SUM_AREA_SEQ = 100;

    private ContentAreaUtils() {
    }

    /**
     * The delegation unboxes flowDefNodeId and nodeTypeId, so they must not be null; with empty
     * role maps every area's editability is left to PermissionAreaMap.
     */
    public static void processOthersArea(List<ContentAreaEntry> contentAreaEntries, DynamicObjectCollection areaConfEntries,
            Long activityNodeId, AreaCollBO areaCollBO, Long flowDefNodeId, Long nodeTypeId) {
        processOthersArea(contentAreaEntries, areaConfEntries, activityNodeId, areaCollBO, flowDefNodeId, nodeTypeId,
                Collections.emptyMap(), Collections.emptyMap());
    }

    /**
     * 指标类区域与自定义区域（考核表区域分录）的预置权限，按分录序号依次加入。指标审核节点只有角色允许审核人修改时区域才可修改
     */
    public static void processOthersArea(List<ContentAreaEntry> contentAreaEntries, DynamicObjectCollection areaConfEntries,
            Long activityNodeId, AreaCollBO areaCollBO, long flowDefNodeId, long nodeTypeId,
            Map<Long, List<DynamicObject>> roleMap, Map<Long, DynamicObject> nodeMap) {
        // Configurations of all four kinds are pooled so each form entry can find its
        // configuration by id without knowing its kind.
        List<DynamicObject> confs = Stream.of(areaCollBO.getNormIndctrAreas(), areaCollBO.getPlusMinusAreas(),
                areaCollBO.getAttachAreas(), areaCollBO.getCustomAreas()).flatMap(List::stream)
                .collect(Collectors.toList());
        // Sorting a copy keeps the form's own collection order intact while areas are added in
        // entry seq order.
        List<DynamicObject> entries = new ArrayList<>(areaConfEntries);
        entries.sort(Comparator.comparingInt(entry -> entry.getInt("seq")));
        List<DynamicObject> roles = roleMap.getOrDefault(flowDefNodeId, Collections.emptyList());
        // No roles counts as allowed; otherwise one role with reviewercanedit is enough.
        boolean reviewerCanEdit = roles.isEmpty() || roles.stream().anyMatch(role -> role.getBoolean("reviewercanedit"));
        for (DynamicObject entry : entries) {
            long areaRegId = entry.getLong("areareg.id");
            long confId = entry.getLong("areaconf");
            // An entry whose configuration is not in the pool is loaded through
            // PresetUtils.loadAreaConf.
            DynamicObject conf = confs.stream().filter(c -> c.getLong("id") == confId).findFirst()
                    .orElseGet(() -> PresetUtils.loadAreaConf(entry));
            // The summary area is skipped here because processEmpAndSumArea builds it with
            // role-based rules.
            if (conf == null || AssessRuleConstants.SUM_AREA_PK.equals(areaRegId)) {
                continue;
            }
            ContentAreaEntry areaEntry = newArea(activityNodeId, nodeTypeId, areaRegId, confId,
                    conf.getString("areacustname"), entry.getInt("seq"));
            // The lock is set before any field is built, so newField sees the area as read-only
            // and no field in it becomes modifiable or required.
            if (NodeTypeConstants.INDICATOR_AUDIT.equals(nodeTypeId) && !reviewerCanEdit) {
                areaEntry.setAreaModify(Boolean.FALSE);
                areaEntry.setAreaUpdateSetting(FieldUpdateEnum.CLOSE_CAN_OPEN.getValue());
            }
            for (DynamicObject field : conf.getDynamicObjectCollection("entryentity")) {
                boolean isShow = "1".equals(field.getString("showarea"));
                areaEntry.getFieldEntries().add(newField(areaEntry, field, isShow, field.getBoolean("ismustinput")));
            }
            contentAreaEntries.add(areaEntry);
        }
    }

    /**
     * 员工信息区与汇总区的预置权限。汇总区的等级只在节点有角色计算或修改等级时可改，评语在有角色需评价时必填
     */
    public static void processEmpAndSumArea(List<ContentAreaEntry> contentAreaEntries, EmpSumBO empSumBO,
            long activityNodeId, long nodeTypeId, long flowDefNodeId, Map<Long, List<DynamicObject>> roleMap,
            Map<Long, DynamicObject> nodeMap) {
        // The employee area gets seq 0, which PresetContext.contentAreas uses to put it first; its
        // fields are never required.
        DynamicObject empInfoConf = empSumBO.getEmpInfoConf();
        if (empInfoConf != null) {
            ContentAreaEntry empArea = newArea(activityNodeId, nodeTypeId, AreaEnum.EMPINFO.getValue(),
                    empInfoConf.getLong("id"), ResManager.loadKDString("员工信息区", "ContentAreaUtils_0",
                            "opmc-epa-business"), 0);
            for (DynamicObject field : empInfoConf.getDynamicObjectCollection("entryentity")) {
                empArea.getFieldEntries().add(newField(empArea, field, field.getBoolean("isshow"), false));
            }
            contentAreaEntries.add(empArea);
        }
        DynamicObject sumConf = empSumBO.getSumConf();
        if (sumConf != null) {
            // Seq 100 is non-zero, so contentAreas places the summary area after all other areas
            // before renumbering.
            ContentAreaEntry sumArea = newArea(activityNodeId, nodeTypeId, AreaEnum.SUM.getValue(),
                    sumConf.getLong("id"), sumConf.getString("areacustname"), SUM_AREA_SEQ);
            List<JSONObject> roleConfs = roleMap.getOrDefault(flowDefNodeId, Collections.emptyList()).stream()
                    .map(ContentAreaUtils::roleConf).collect(Collectors.toList());
            // canGrade is true with no roles or when any role computes or edits the grade;
            // mustEvaluate needs at least one role with isevaluate, so it is false when the node
            // has no roles.
            boolean canGrade = roleConfs.isEmpty() || roleConfs.stream()
                    .anyMatch(conf -> conf.getBooleanValue("isgradecompute") || conf.getBooleanValue("isgradeedit"));
            boolean mustEvaluate = roleConfs.stream().anyMatch(conf -> conf.getBooleanValue("isevaluate"));
            for (DynamicObject field : sumConf.getDynamicObjectCollection("entryentity")) {
                String number = field.getString("areafield.number");
                boolean isShow = "1".equals(field.getString("showarea"));
                // Precedence makes this ismustinput || ("eval" && mustEvaluate); either way
                // newField keeps it required only if the field is modifiable.
                boolean mustInput = field.getBoolean("ismustinput") || "eval".equals(number) && mustEvaluate;
                ContentFieldEntry fieldEntry = newField(sumArea, field, isShow, mustInput);
                // The "ole" field is forced read-only and optional after newField, overriding
                // whatever the area flags gave it.
                if ("ole".equals(number) && !canGrade) {
                    fieldEntry.setFieldModify(Boolean.FALSE);
                    fieldEntry.setFieldUpdateSetting(FieldUpdateEnum.CLOSE_CAN_OPEN.getValue());
                    fieldEntry.setFieldMustInput(Boolean.FALSE);
                    fieldEntry.setFieldRequiredSetting(FieldRequiredEnum.NONE.getValue());
                }
                sumArea.getFieldEntries().add(fieldEntry);
            }
            contentAreaEntries.add(sumArea);
        }
    }

    static ContentAreaEntry newArea(Long activityNodeId, long nodeTypeId, long areaRegId, long confId, String name,
            int seq) {
        // Field id 0 asks PermissionAreaMap for the area-level setting; e.g. activity node 5, type
        // 3, area 7 give key "5_3_7_0", and a null activity node becomes 0.
        String key = MapKeyUtils.getAreaCombineKey(activityNodeId, nodeTypeId, areaRegId, 0L);
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageId(areaRegId);
        areaEntry.setAreapageInsId(confId);
        areaEntry.setAreapageInsname(name);
        areaEntry.setSeq(seq);
        areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
        areaEntry.setFieldEntries(new ArrayList<>(10));
        return areaEntry;
    }

    /**
     * 字段随区域：区域显示且配置显示时显示，区域可修改且字段显示时可修改，可修改时才按配置必填
     */
    private static ContentFieldEntry newField(ContentAreaEntry areaEntry, DynamicObject field, boolean isShow,
            boolean mustInput) {
        // Boolean.TRUE.equals treats a null area flag as false. Example: area shown but not
        // modifiable, field shown and configured required gives display true, modify false,
        // required false, required setting NONE, and update setting NONE only if the area's update
        // setting is NONE, else CLOSE_CAN_OPEN.
        boolean display = Boolean.TRUE.equals(areaEntry.getAreaDisplay()) && isShow;
        boolean modify = Boolean.TRUE.equals(areaEntry.getAreaModify()) && display;
        boolean required = modify && mustInput;
        ContentFieldEntry fieldEntry = new ContentFieldEntry();
        fieldEntry.setAreaFieldId(field.getLong("areafield.id"));
        fieldEntry.setAreaFieldInsId(field.getLong("id"));
        String name = field.getString("fieldcustname");
        // Only a null custom name falls back to the registered field name; an empty custom name is
        // kept.
        fieldEntry.setAreaFieldName(name == null ? field.getString("areafield.name") : name);
        fieldEntry.setSeq(field.getInt("seq"));
        fieldEntry.setFieldDisplay(display);
        fieldEntry.setFieldModify(modify);
        fieldEntry.setFieldMustInput(required);
        fieldEntry.setFieldDisplaySetting(display ? FieldDisplayEnum.OPEN_CAN_CLOSE.getValue()
                : FieldDisplayEnum.CLOSE_CAN_OPEN.getValue());
        boolean areaReadOnly = FieldUpdateEnum.NONE.getValue().equals(areaEntry.getAreaUpdateSetting());
        fieldEntry.setFieldUpdateSetting(modify ? FieldUpdateEnum.OPEN_CAN_CLOSE.getValue()
                : areaReadOnly ? FieldUpdateEnum.NONE.getValue() : FieldUpdateEnum.CLOSE_CAN_OPEN.getValue());
        fieldEntry.setFieldRequiredSetting(required ? FieldRequiredEnum.OPEN_CAN_CLOSE.getValue()
                : modify ? FieldRequiredEnum.CLOSE_CAN_OPEN.getValue() : FieldRequiredEnum.NONE.getValue());
        return fieldEntry;
    }

    private static JSONObject roleConf(DynamicObject role) {
        String conf = role.getString("confjson");
        // A blank confjson yields an empty object, on which fastjson's getBooleanValue returns
        // false for every key, so such a role grants nothing.
        return conf == null || conf.trim().isEmpty() ? new JSONObject() : JSONObject.parseObject(conf);
    }
}
