/*
 * Validates that rows in an indicator-assignment grid have their required fields filled. It uses a
 * JSON list of required field names that an earlier step cached in the parent view's page cache,
 * under a key built from the area and the "confid" show parameter. Rows are skipped by node type
 * and editability, and each failing row adds one numbered warning to the operation result, which
 * is marked unsuccessful when any warning exists. It also supplies the indicator-group entity's
 * display name and an emptiness test that works across field value types.
 */
package kd.opmc.epa.formplugin.web.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class AssignIndicatorPageUtils {
    /**
     * 变更日期
     */
    private static final String CHANGE_DATE = "changeDate";

    /**
     * 获取 指标组元数据的名称
     *
     * @return 指标组元数据的名称
     */
    public static String getIndicatorGroupMetaName() {
        // 获取 指标组元数据的实体
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("epa_indicatorgroup_base");
        // 获取 指标组元数据的实体名称
        LocaleString name = entityType.getDisplayName();
        return name.toString();
    }

    /**
     * 校验必填字段
     *
     * @param view VIEW
     * @param args 结果参数
     */
    public static void validateAreaMustEnterField(IFormView view, AfterDoOperationEventArgs args) {
        String formId = view.getFormShowParameter().getFormId();
        // 初始化 错误信息
        List<OperateErrorInfo> errorInfoList = new ArrayList<>();
        // 获取 操作执行结果信息对象
        OperationResult operationResult = args.getOperationResult();
        // 获取 表格数据
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        // 获取 实体ID
        String entityId = view.getEntityId();
        // 初始化 缓存所需字段
        StringBuilder cacheKay = new StringBuilder("indicatorMustInput_");
        // 按区域拼接缓存键
        if ("epa_genareains_assign".equals(entityId)) {
            // The area part of the key comes from the entity id; when no branch matches, nothing
            // is appended and the key becomes "indicatorMustInput__" plus the confid.
            cacheKay.append(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        } else if ("epa_addsubareains_assign".equals(entityId)) {
            cacheKay.append(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        } else if ("epa_attachareains_assign".equals(entityId)) {
            cacheKay.append(AssessRuleConstants.ATTACH_AREA_PK);
        }
        cacheKay.append('_');
        Long confid = (Long) view.getFormShowParameter().getCustomParam("confid");
        // A null confid is appended as the text "null", so the lookup then only finds a value
        // stored under that exact key.
        cacheKay.append(confid);
        // 获取 缓存信息
        String cacheValue = view.getParentView().getPageCache().get(cacheKay.toString());
        // 无缓存说明无必须录入字段
        if (!HRStringUtils.isEmpty(cacheValue)) {
            // 获取 缓存
            List<String> mustInputFieldList = JSON.parseObject(cacheValue, List.class);
            // Runs only when the parent cache holds a list; with no cached value, errorInfoList
            // stays empty and the operation is marked successful.
            for (DynamicObject insDy : entryEntity) {
                // 以下情况不校验
                if (notValidate(view, insDy)) {
                    continue;
                }
                boolean validate = true;
                for (String field: mustInputFieldList) {
                    // 获取值
                    Object value = insDy.get(field);
                    // Once one field is empty, validate stays false, so the branch below fires for
                    // that field and then breaks.
                    if (isEmpty(value)) {
                        validate = false;
                    }
                    // 校验不通过
                    if (!validate) {
                        // 构造报错信息
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Warning);
                        String indctrName;
                        // This branch compares the form id, while the cache key uses the entity
                        // id; attach-area rows are named by "keyactname" and all other rows by
                        // "indctrname".
                        if (HRStringUtils.equals(formId, "epa_attachareains_assign")) {
                            indctrName = insDy.getString("keyactname");
                        } else {
                            indctrName = insDy.getString("indctrname");
                        }
                        // Numbering uses the current list size, so messages read 1, 2, 3 in the
                        // order rows fail, with at most one message per row.
                        operateErrorInfo.setMessage(ResManager.loadKDString(
                                "{0}.指标“{1}”存在必填项未填写。",
                                "AssignIndicatorPageUtils_2",
                                "opmc-epa-formplugin",
                                errorInfoList.size() + 1, indctrName
                        ));
                        errorInfoList.add(operateErrorInfo);
                        break;
                    }
                }
            }
            // The summary text comes from this view's own cache, not the parent's, and is set only
            // when a required-field list existed.
            operationResult.setMessage(view.getPageCache().get("areaCustomerName"));
        }
        // Success and error list are both always set, so an earlier result on the same args is
        // overwritten.
        operationResult.setSuccess(HRCollUtil.isEmpty(errorInfoList));
        operationResult.setAllErrorInfo(errorInfoList);
    }

    /**
     * 以下情况不验证（排除）
     *
     * @param view 指标录入页面视图
     * @param instance 表格数据
     * @return true：以下情况不验证；false：不符合以下情况
     */
    private static boolean notValidate(IFormView view, DynamicObject instance) {
        // 获取 实体ID
        String entityId = view.getEntityId();
        // 添加、通用区域界面
        boolean isGen = "epa_addsubareains_assign".equals(entityId) || "epa_genareains_assign".equals(entityId);
        // 获取 节点类型
        Long typeId = Long.valueOf(view.getParentView().getPageCache().get("nodeTypeId"));
        // 指标确认。不验证
        if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)) {
            // Confirmation nodes skip every row, and the parent cache must hold "nodeTypeId" as
            // text that Long.valueOf can parse.
            return true;
        }
        // 获取 审核人是否可编辑
        boolean canEdit = Boolean.parseBoolean(view.getParentView().getPageCache().get("reviewercanedit"));
        // 指标审核且审核人不可编辑时不验证
        if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId) && !canEdit) {
            // Boolean.parseBoolean reads a missing or non-"true" value as false, so audit nodes
            // skip validation unless the parent cache holds "true".
            return true;
        }
        // 添加、通用区域界面
        if (isGen) {
            // Only the general and add/subtract areas honour the per-row "iseditable" flag;
            // attach-area rows are always checked once the node checks pass.
            boolean isEdiTable = instance.getBoolean("iseditable");
            if (!isEdiTable) {
                return true;
            }
        }
        // Reaching here means the row must be validated.
        return false;
    }

    /**
     * 判断值是否是空
     *
     * @param obj 动态对象
     * @return true：空；false：反之
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof DynamicObject) {
            // A base-data reference with id 0 counts as unset.
            return ((DynamicObject) obj).getLong("id") == 0L;
        }
        if (obj instanceof String) {
            // Whitespace-only strings are treated as empty.
            return ((String) obj).trim().equals("");
        }
        if (obj instanceof OrmLocaleValue){
            // Multilingual values are judged by their toString text.
            return obj.toString() == null || obj.toString().trim().equals("");
        }
        // All other types, such as numbers, booleans and dates, are never empty, so a numeric 0
        // counts as filled.
        return false;
    }
}
