/*
 * Shows the evaluation history of one indicator in the "viewdetailap" control. The indicator ids
 * and indicator area come from the parent view's page cache, and the task id comes from the
 * parent's show parameters. Those values go to ActEvalObjDetailApplicationService, which returns
 * records grouped by indicator id. Only the list for the first indicator id is rendered. The form
 * stays unchanged if the parent has cached no indicator ids or if that first indicator has no
 * records.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;

/**
 * @ClassName: ActEvalObjViewDetailPlugin
 * @Description: 评价指标详情：查看详情列表
 *
 */

public final class ActEvalObjViewDetailPlugin extends HRDynamicFormBasePlugin {

    /**
     * 不限制显示的角色数量
     */
    private static final int MAX_ROLE_COUNT = Integer.MAX_VALUE;

    /**
     * Runs after data binding, so the parent view and its page cache must already hold
     * "indicatorIds" and "indctrArea".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String areaMarker = (String) this.getView().getFormShowParameter().getCustomParam("areaMarker");
        String indicatorIdsStr = this.getView().getParentView().getPageCache().get("indicatorIds");
        if(indicatorIdsStr==null){
            return;
        }
        // Copies the task id from the parent onto this form's own show parameters before querying,
        // so both hold the same value.
        Long taskId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("taskId");
        this.getView().getFormShowParameter().setCustomParam("taskId",taskId);
        List<Long> indicatorIds = (List<Long>) SerializationUtils.fromJsonString(indicatorIdsStr, List.class);
        String indctrAreaStr = this.getView().getParentView().getPageCache().get("indctrArea");
        AreaRegEnum indctrArea = (AreaRegEnum) SerializationUtils.fromJsonString(indctrAreaStr, AreaRegEnum.class);
        ActEvalObjDetailApplicationService appService = new ActEvalObjDetailApplicationService();
        Map<Long,List<DynamicObject>> recordHisMap=appService.queryIndEvalRecordWithCoTask(indicatorIds,indctrArea,taskId);
        // Only the first id is looked up, so the cached id list must contain at least one entry.
        List<DynamicObject> hisList=recordHisMap.get(indicatorIds.get(0));
        if (ObjectUtils.isEmpty(hisList)) {
            return;
        }
        //页面样式及默认交互状态设置
        IndicatorDetailUtils.showEvaluationList(hisList,this.getView(),"viewdetailap",MAX_ROLE_COUNT,areaMarker,indctrArea);
        this.getView().updateView("viewdetailap");
    }
}
