/*
 * After a list operation runs, this clears start-flow cache through FlowRuProcBatchDomainService
 * for the activity whose id was passed to the view as the "activity" custom parameter. It clears
 * either for the whole activity or for only the rows selected in the list. The selected keys are
 * gathered before the operation key is checked.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;

public class TobeFormulateCacheCleanList extends EvalObjBaseList {

    /**
     * These constants must equal the operation keys that afterDoOperation receives, or the switch
     * falls to its empty default.
     */
    private static final String CLEAN_ACTIVITY_CACHE = "cleanactivitycache";
    private static final String CLEAN_ACTEVAOBJ_CACHE = "cleanactevaobjcache";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Each primary key becomes its string form, so a key 1001L becomes "1001". The list is
        // empty when no row is selected.
        List<String> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> row.toString())
                .collect(Collectors.toList());
        // The cast expects the opener to have stored a Long under "activity". It is passed on as
        // its decimal string.
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
        switch (operateKey){
            case CLEAN_ACTIVITY_CACHE:
                // No id list is passed here, unlike the other case, which passes the selected
                // evaluation object ids.
                flowRuProcBatchDomainService.cleanStartFlowCache("1",String.valueOf(activityId),null);
                break;
            case CLEAN_ACTEVAOBJ_CACHE:
                flowRuProcBatchDomainService.cleanStartFlowCache("1",String.valueOf(activityId),evalObjectIdList);
                break;
            default:break;
        }
    }
}
