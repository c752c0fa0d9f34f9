/*
 * Provides helpers for calibration pages, where assessment node 6 is treated as the calibration
 * node of an activity's performance workflow. The filter and the pre-node lookup both walk the
 * workflow entries marked "isshow" to find the shown node just before node 6. The filter then
 * matches evaluation objects that are waiting at node 6 or have finished that earlier node. Other
 * helpers list the activities the current user may calibrate, load the handler users of the flow
 * nodes, merge arrays and format node labels with counts.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

/**
 * 校准操作工具类
 */
public class CalibActivityUtils {


    /**
     * 根据 ActivityId 获取
     * 校准前一节点已完成 及 待校准，组合筛选条件。
     * @param activityId 绩效活动Id
     * @return filter
     */
    public static QFilter getCalibActEvaObjFilter(Long activityId){
        // The activity must exist, because its fields are read without a null check.
        DynamicObject dynamicObject = new AssessActivityApplicationService().queryOne(activityId);
        // 待校准的筛选条件
        QFilter qFilter = new QFilter("assessnode", "=", 6L);
        // This base condition matches objects at node 6 with node status "20", and it is returned
        // alone when the activity has no workflow.
        qFilter.and(new QFilter("nodestatus", "=", "20"));
        if (dynamicObject.getDynamicObject("perfworkflow") != null){
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObject("perfworkflow").getDynamicObjectCollection("entryentity");
            // 流程中展示的节点
            List<DynamicObject> filterList = entryEntity.stream()
                    .filter(data -> data.getBoolean("isshow"))
                    .collect(Collectors.toList());
            // 校准的前一节点结果节点(Long)
            Long preNode = 0L;
            // Only shown entries count, so hidden entries between two shown nodes are ignored. For
            // example, shown nodes 3, 5, 6, 8 give a preNode of 5. If no shown entry is node 6,
            // preNode stays 0.
            for (int i = 0; i < filterList.size(); i++) {
                DynamicObject obj = filterList.get(i);
                if (obj.getDynamicObject("node").getLong("id") == 6L){
                    // This requires node 6 not to be the first shown entry, since the entry at
                    // index i-1 is read.
                    preNode = filterList.get(i - 1).getDynamicObject("node").getLong("id");
                    break;
                }
            }
            // 校准前一节点的筛选条件
            QFilter preqFilter = new QFilter("assessnode", "=", preNode);
            preqFilter.and(new QFilter("nodestatus", "=", "30"));
            // 组合
            qFilter.or(preqFilter);
            return qFilter;
        }
        return qFilter;
    }
    /**
     * The elements of array1 come first, then array2. For example, lengths 2 and 3 give a length-5
     * array with array2 at indexes 2 to 4. Neither argument may be null, because both lengths are
     * read.
     */
    public static DynamicObject[] mergeArrays(DynamicObject[] array1, DynamicObject[] array2) {
        // 按合并后的长度创建数组
        DynamicObject[] result = new DynamicObject[array1.length + array2.length];
        // 将数组1的元素复制到结果数组的前半部分
        System.arraycopy(array1, 0, result, 0, array1.length);
        // 将数组2的元素复制到结果数组的后半部分
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    /**
     * 获取节点的展示文本（文本后追加次数文本）
     *
     * @param name  文本件
     * @param count 当前节点对应的数据的数量
     * @return 展示文本
     */
    public static String getNodeShowText(String name, int count) {
        String countFormat = ResManager.loadKDString("（%s）", "CalibActivityUtils_0", "opmc-epa-formplugin");
        // The localized pattern wraps the count in full-width brackets, so a name of "X" with a
        // count of 3 gives "X（3）".
        String formatCountMsg = String.format(countFormat, count);
        return name + formatCountMsg;
    }

    /**
     * 获取处理人map
     * @param nodeList 绩校准流程对象
     * @return map key:处理人ID , value:处理人
     */
    public static Map<Object, DynamicObject> getDealUserMap(List<CalibrationFlowNodeBo> nodeList) {
        List<Long> handlers = new ArrayList<>(10);
        // Null nodes and null user lists are skipped, but repeated ids across nodes are passed
        // through unchanged, and an empty node list loads an empty array of ids.
        for (CalibrationFlowNodeBo nodeBo : nodeList) {
            if (nodeBo == null) {
                continue;
            }
            List<Long> userIdList = nodeBo.getUserIdList();
            if (userIdList != null) {
                handlers.addAll(userIdList);
            }
        }
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(handlers.toArray(), "bos_user");
        return userMap;
    }

    public static DynamicObject[] getAllActivity(IFormView view) {
        // 查询流程含校准节点、且当前用户有权限的考核活动
        QFilter qfilter = new QFilter("perfworkflow.entryentity.node", "=", 6L);
        qfilter.and(new QFilter("perfworkflow.entryentity.isshow", "=", "1"));
        qfilter.and(new QFilter("activitystatus", "=", "30"));
        String appId = view.getFormShowParameter().getCheckRightAppId();
        // 查看当前人的权限
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "36", appId, "epa_activity", "47150e89000000ac");
        // Users with permission on all orgs get no org restriction; otherwise only activities in
        // their permitted orgs remain.
        if(!result.hasAllOrgPerm()){
            // 组织
            QFilter qFilter = new QFilter("org", "in", result.getHasPermOrgs());
            qfilter.and(qFilter);
        }
        // The data-rule filter for the same entity and permission item is ANDed in, so both the
        // org check and the data rule apply.
        qfilter.and(DataValidateServiceHelper.getDataRule("epa_activity", "47150e89000000ac", new HashMap<>()));
        return new AssessActivityEntityService().query(new QFilter[]{qfilter});
    }

    /**
     * 根据 ActivityId 获取校准前的一个节点
     * @param activityId 绩效活动Id
     * @return 校准前一节点ID
     */
    public static Long getCalibPreNode(Long activityId){
        // This repeats the search in getCalibActEvaObjFilter and must stay in step with it. It
        // returns 0 when there is no workflow or no shown node-6 entry, and node 6 must not be the
        // first shown entry.
        DynamicObject dynamicObject = new AssessActivityApplicationService().queryOne(activityId);
        // 校准的前一节点结果节点(Long)
        Long preNode = 0L;
        if (dynamicObject.getDynamicObject("perfworkflow") != null){
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObject("perfworkflow").getDynamicObjectCollection("entryentity");
            // 流程中展示的节点
            List<DynamicObject> filterList = entryEntity.stream()
                    .filter(data -> data.getBoolean("isshow"))
                    .collect(Collectors.toList());
            for (int i = 0; i < filterList.size(); i++) {
                DynamicObject obj = filterList.get(i);
                if (obj.getDynamicObject("node").getLong("id") == 6L){
                    preNode = filterList.get(i - 1).getDynamicObject("node").getLong("id");
                    break;
                }
            }
            return preNode;
        }
        return preNode;
    }

}
