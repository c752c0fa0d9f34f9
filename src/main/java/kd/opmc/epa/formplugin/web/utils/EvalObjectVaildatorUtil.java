/*
 * Checks evaluation objects entered for an assessment activity and saves the ones not already in
 * it. It loads the activity, collects the performance-file ids already linked to it, and rejects
 * the whole batch if any row lacks an assessment group. Otherwise it saves the rows that pass,
 * first through the activity's evaluation-object management service and then as assessment objects
 * under the activity's scheme. When some rows fail, it closes the input view and has the parent
 * show a count summary and refresh.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

/**
 * Vaildator 工具类
 */
public class EvalObjectVaildatorUtil {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private EvalObjectVaildatorUtil(){

    }


    /**
     * 记录已加入活动的评估对象的错误信息
     */
    private static void recordNotExistValidateMessage(DynamicObject object, StringBuilder message) {
        // Each failure goes on its own line, and the first has no leading line break.
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        // The row must hold an employee reference, since its name and number are read without a
        // null check.
        message.append(ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。", "EvalObjectVaildatorUtil_0",
                "opmc-epa-formplugin", object.getDynamicObject("employee").getString("name"),
                object.getDynamicObject("employee").getString("number")));
    }

    /**
     * 根据活动去取关联的评估对象列表
     */
    private static Set<Long> getJoinedObjIdsByAct(DynamicObject activity){
        ActivityEvaluationObjectApplicationService evaluationObjectApplicationService =
                new ActivityEvaluationObjectApplicationService();
        DynamicObject[] evaluationObject =
                evaluationObjectApplicationService.queryEvaluationObjectByActId(activity.getLong("id"));
        // The ids come from each linked object's "perffile.id", so a set lookup decides whether an
        // input row is already in the activity.
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());

    }

    /**
     * 根据活动ID获取活动
     */
    private static DynamicObject getCurActivity(Long activityId){
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        // The activity must exist, because its id and scheme are read later without a null check.
        return assessActivityApplicationService.queryOne(activityId);
    }

    /**
     * 校验并保存录入的评估对象
     */
    public static boolean checkEvalObjectWithInput(IFormView view, DynamicObjectCollection col, Long activityId) {

        List<Long> perffileIds = col.stream().map(obj -> obj.getLong("perffile.id")).collect(Collectors.toList());

        //获取活动
        DynamicObject curActivity = getCurActivity(activityId);
        //获取该活动已关联的评估对象
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);


        StringBuilder message = new StringBuilder();
        int fail = 0;
        DynamicObjectCollection successList = new DynamicObjectCollection();
        // 检查评估对象
        for (DynamicObject object : col) {
            // This check runs before any save, so one row without a group stops the whole batch
            // and nothing is saved.
            if (object.getDynamicObject("group") == null) {
                view.showErrorNotification(ResManager.loadKDString("存在评估对象未设置“考核组”。",
                        "EvalObjectVaildatorUtil_2", "opmc-epa-formplugin"));
                return false;
            }
            long perffileId = object.getLong("perffile.id");
            //已添加到该活动，不能加入同一活动不同考核组检验
            boolean joinedObj = joinedObjIds.contains(perffileId);
            if (joinedObj) {
                recordNotExistValidateMessage(object, message);
                fail++;
            }else{
                //检验通过
                successList.add(object);
            }
        }
        if( successList.size() != 0) {
            // The management entity is saved before the assessment objects, and both receive the
            // same list of rows that passed.
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            //活动-评估对象管理临时实体保存
            actEvalObjManageApplicationService.saveAssessObjectWithInput(
                    view,
                    curActivity,
                    successList);
            //获取活动关联的方案
            Long schemeId = curActivity.getLong("scheme.id");
            //评估对象实体数据保存
            AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
            assessObjectApplicationService.saveAssessObjectWithInput(schemeId,successList,curActivity);
        }
        if (fail > 0) {
            // On partial failure, the passing rows are already saved, but false is still returned
            // and the parent shows totals. For example, 5 rows with 2 already joined give a total
            // of 5, 3 added and 2 failed.
            view.close();
            IFormView parentView = view.getParentView();
            String title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。", "EvalObjectVaildatorUtil_3",
                    "opmc-epa-formplugin", col.size(), successList.size(), fail);
            parentView.showMessage(title, message.toString(), MessageTypes.Default);
            // The parent refresh and the message are queued on the parent view and then sent with
            // sendFormAction so they reach the client.
            parentView.invokeOperation("refresh");
            view.sendFormAction(parentView);
            return false;
        }
        // true means every row passed and was saved.
        return true;
    }

}
