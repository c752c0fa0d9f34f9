/*
 * Builds the list of evaluation objects that are waiting for result confirmation to be started,
 * and starts it for the rows the user selects. setFilter limits the list to objects of the
 * activity given in the "activity" custom parameter that are evaluated, in progress and sitting at
 * the node just before the current "nodeindex". When the confirm_startup operation runs,
 * afterDoOperation passes the selected rows to startUpHandle. That method checks each row and
 * hands updateEvalObj to ListUtils, which moves each passing object into the confirming node. Both
 * setFilter and updateEvalObj read "nodeindex" from the show parameters, so the form must be
 * opened with "activity" and "nodeindex" set.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public final class ToBeConfirmedList extends EvalObjBaseList {

    private static final Log log = LogFactory.getLog(ToBeConfirmedList.class);

    /**
     * Operate key checked in afterDoOperation; the same key is passed to batchResponseHandle when
     * the results are reported.
     */
    private static final String CONFIRM_STARTUP = "confirm_startup";


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListUtils.filterContainerInit(this.getView(), args);
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // ListUtils adjusts the incoming FLOP filters before this plugin adds its own filter and
        // rewrites the id properties below.
        ListUtils.specialFilterHandle(this.getView(), filterEvent.getQFilters(), AssessScoreAbbrEnum.FLOP.getCode());

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Unboxing to int throws a NullPointerException if the form was opened without a
        // "nodeindex" parameter.
        int nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");

        // Base rule: only objects of this activity whose node status is evaluated and whose
        // assessment status is in progress.
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "=", AssessNodeStatusEnum.EVALUATED.getStatus())
                .and("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus());

            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();

            // whether the activity contains a calibration node
            boolean isExistCalibration = activityEntityService.judgeIsExistSpecifiedActivity(activityId,
                    PassNodeConstants.CARLIBRATE_PERFORMANCE);

            // All four node ids are checked in one service call; the returned list is then tested
            // with contains to learn which of these nodes the activity has.
            List<Long> nodeIdList = Arrays.asList(PassNodeConstants.EVALUATE_PERF
                    , PassNodeConstants.CONFIRM_PERFRESULT
                    , PassNodeConstants.SUMMARY_PERFORMANCE
                    , PassNodeConstants.CARLIBRATE_PERFORMANCE
            );
            List<Long> existNodeIdList = activityEntityService.judgeIsExistSpecifiedActivitys(activityId,
                    nodeIdList);

            // evaluation followed directly by confirmation: include both preceding node indexes
            if(existNodeIdList.contains(PassNodeConstants.EVALUATE_PERF) && existNodeIdList.contains(PassNodeConstants.CONFIRM_PERFRESULT)
                    && !existNodeIdList.contains(PassNodeConstants.SUMMARY_PERFORMANCE) && !existNodeIdList.contains(PassNodeConstants.CARLIBRATE_PERFORMANCE)){
                nodeIndex = nodeIndex + 1;
                filter.and("nodeindex", "in", Arrays.asList(nodeIndex - 1, nodeIndex - 2));
            }else {
                filter.and("nodeindex", "=", nodeIndex - 1);
            }

            // If the activity has a calibration node, objects still recorded at the
            // evaluate-performance node are left out.
            if(isExistCalibration){
                filter.and(new QFilter("assessnode.id", "!=", PassNodeConstants.EVALUATE_PERF));
            }

        List<QFilter> qFilters = filterEvent.getQFilters();
        // Filters the user set on perffilev.id or employee.id are rewritten to compare on the
        // matching boid property instead.
        for (QFilter qFilter:qFilters){
            if(HRStringUtils.equals(qFilter.getProperty(),"perffilev.id")){
                qFilter.__setProperty("perffilev.boid");
            }
            if (HRStringUtils.equals(qFilter.getProperty(), "employee.id")){
                qFilter.__setProperty("employee.boid");
            }
        }
        // The activity filter is appended after the rewrite loop, so it is never rewritten itself.
        filterEvent.getQFilters().add(filter);
        // Most recently modified rows come first; ties are ordered by employee number.
        filterEvent.setOrderBy("modifytime desc,employee.empnumber  asc");
    }
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Formats the FLOP grade column of the list using the floplevel.id field.
        ListUtils.listGradeFormatHandle(args, this.getView(), AssessScoreAbbrEnum.FLOP.getCode(),"floplevel.id");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        ListUtils.cycleTypeHandle(args, this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A non-empty message from the permission check cancels every operation on this list, not
        // just start-up, and is shown to the user.
        String resultMsg = ListUtils.permCheck(this.getView());
        if(!HRStringUtils.isEmpty(resultMsg)) {
            this.getView().showErrorNotification(resultMsg);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case CONFIRM_STARTUP:
                // Selected rows are turned into evaluation objects; if nothing is selected the
                // flow ends quietly, with no message.
                DynamicObject[] evaluationObjects = ListUtils.getEvaluationObjects(this.getSelectedRows());
                if (ObjectUtils.isEmpty(evaluationObjects)) {
                    return;
                }
                startUpHandle(evaluationObjects);
                break;
            case "refresh":
                // After a refresh, the confirm count shown in the view is recalculated.
                ActManageUtils.refreshConfirmCount(this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Gets the node that comes before result confirmation in this activity.
     * ListUtils.doStartConfirm runs the validator lambda on each object: an empty string means the
     * object may start, any other text is the reason it was rejected. updateEvalObj is passed in
     * as the update step. The returned map is keyed by Long and holds the validation messages,
     * which batchResponseHandle turns into the success or failure feedback.
     */
    private void startUpHandle(DynamicObject[] evaluationObjects) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Long preNodeId = new AssessActivityEntityService().queryPreNodeIdByActivityIdNodeId(activityId, NodeTabMapEnum.RESULT_CONFIRM.getNodeId());
        Map<Long, String> validateMap = ListUtils.doStartConfirm(evaluationObjects,
                // validation: an empty message means the object may be started
                evalObj -> {
                    // An object at the evaluation-process node whose type has an "isincalc"
                    // property set to true is rejected with message ToBeConfirmedList_0. The
                    // containsKey check avoids reading a property that this object type does not
                    // have.
                    if (evalObj.getLong("assessnode.id") == (NodeTabMapEnum.EVAL_PROCESS.getNodeId()) &&
                            evalObj.getDynamicObjectType().getProperties().containsKey("isincalc") &&
                            evalObj.getBoolean("isincalc")) {
                        return ResManager.loadKDString("\u5458\u5de5\u8003\u6838\u8bc4\u4f30\u91cd\u7b97\u4e2d\uff0c\u8bf7\u7a0d\u540e\u542f\u52a8\u786e\u8ba4\u3002",
                                "ToBeConfirmedList_0", "opmc-epa-formplugin");
                    }
                    // Only an object still at the preceding node with evaluated status passes.
                    // Anything else means its state changed after the list was loaded, and it is
                    // rejected with message ToBeConfirmedList_2.
                    if (evalObj.getLong("assessnode.id") == preNodeId && evalObj.getString("nodestatus").equals(AssessNodeStatusEnum.EVALUATED.getStatus())){
                        return "";
                    }else {
                        return ResManager.loadKDString("\u6570\u636e\u72b6\u6001\u5df2\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u540e\u91cd\u8bd5\u3002",
                                "ToBeConfirmedList_2", "opmc-epa-formplugin");
                    }
                },
                this::updateEvalObj);
        // Message ToBeConfirmedList_1 is the success text reported for the objects that started.
        ListUtils.batchResponseHandle(this.getView(),validateMap, "confirm_startup",
                ResManager.loadKDString("\u542f\u52a8\u786e\u8ba4\u6210\u529f\u3002", "ToBeConfirmedList_1", "opmc-epa-formplugin"));
    }


    /**
     * Moves the evaluation object to the confirming node and copies the final results into the confirm fields.
     * @param evaluationObj
     */
    private void updateEvalObj(DynamicObject evaluationObj) {
        // The unmodified "nodeindex" parameter becomes the object's new node index.
        int nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        log.info(" ----------\u3010\u53d8\u66f4\u8bc4\u4f30\u5bf9\u8c61\u3011ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
                AssessNodeStatusEnum.CONFIRMING.getNodeId(), nodeIndex,
                AssessNodeStatusEnum.CONFIRMING.getStatus()
        );
        // The modifier and modify time are stamped here; modifytime also puts the object first in
        // this list's ordering.
        evaluationObj.set("modifier", UserServiceHelper.getCurrentUserId());
        evaluationObj.set("modifytime", new Date());
        // Node, index and status all move to the confirming stage together. The log line above
        // records the same three values.
        evaluationObj.set("assessnode", AssessNodeStatusEnum.CONFIRMING.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMING.getStatus());

        // Each final score or level field is copied into its confirm counterpart: fsop to cfsop,
        // flop to cflop, and the source, level and score system likewise. These values are only
        // set on the object here; nothing in this method saves them.
        evaluationObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), evaluationObj.get(AssessScoreAbbrEnum.FSOP.getCode()));
        evaluationObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), evaluationObj.get(AssessScoreAbbrEnum.FLOP.getCode()));
        evaluationObj.set("cfsopsource", evaluationObj.get("fsopsource"));
        evaluationObj.set("cfloplevel", evaluationObj.get("floplevel"));
        evaluationObj.set("cfsopscoresystem", evaluationObj.get("fsopscoresystem"));

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Hyperlink clicks in the list are handled entirely by ListUtils.
        ListUtils.billListHyperLinkClick(args, this.getView());
    }

}
