/*
 * Helpers for evaluation-object operations: a permission check that shows an error notification on
 * the given view when it fails, and a bulk start of flow instances. The bulk start carries on past
 * objects whose flow cannot start, logging their message instead of failing the batch.
 */
package kd.opmc.epa.business.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 评估对象工具
 */
public final class EvalObjUtils {

    private static final Log LOG = LogFactory.getLog(EvalObjUtils.class);

    private EvalObjUtils() {
    }

    /**
     * 是否有“考核活动”的“执行过程管理”权限，没有时提示
     */
    public static boolean checkActivityPermission(IFormView view) {
        // Returns at once when permitted. Otherwise the activity form's caption, in the current
        // locale, is named in the message.
        if (OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")) {
            return true;
        }
        String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
        view.showErrorNotification(ResManager.loadKDString("无“{0}”的“执行过程管理”权限，请联系管理员。",
                "EvalObjUtils_0", "opmc-epa-business", caption));
        return false;
    }

    /**
     * 为评估对象预先创建该流程的流程实例，返回评估对象 id 到流程实例 id；流程无法启动的对象不在结果中
     */
    public static Map<Long, Long> preCreateProcessInstance(DynamicObject[] evalObjs, Long workflowId, String workflowType) {
        Map<Long, Long> objProcMap = new LinkedHashMap<>(evalObjs.length);
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        for (DynamicObject evalObj : evalObjs) {
            // A KDBizException from startFlow only drops that object from the map, so the failed
            // objects are the input ids missing from the result.
            try {
                objProcMap.put(evalObj.getLong("id"), flowRuProcService.startFlow(evalObj.getLong("id"), workflowId, workflowType));
            } catch (KDBizException e) {
                LOG.info("EvalObjUtils.preCreateProcessInstance: {}", e.getMessage());
            }
        }
        return objProcMap;
    }
}
