/*
 * Thin query wrapper over the performance result entity (epa_performanceresult): one HR base
 * service helper bound to it serves the single query method, which passes the select fields and
 * filters straight through.
 */
package kd.opmc.epa.business.domain.perfresult.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效结果（epa_performanceresult）实体服务
 */
public class PerfResultEntityService {

    /** 绩效结果 */
    public static final String ENTITY_PERF_RESULT = "epa_performanceresult";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_PERF_RESULT);

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.query(selectProperties, filters);
    }
}
