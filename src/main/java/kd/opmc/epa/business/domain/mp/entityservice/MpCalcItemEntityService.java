/*
 * Reads summary calculation item rows (epa_mpcalcitem), the per-period results of an evaluation
 * object, through one HR base service helper bound to that entity; both methods delegate to it.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 汇总计算项（epa_mpcalcitem）实体服务：评估对象 evaobj 各期间的结果，期间 period、时间标签 timetag、
 * 得分 sop、等级 lop（序号）及其绩效等级 perfleve、绩效档案 perffile/perffilev
 */
public class MpCalcItemEntityService {

    /** 汇总计算项 */
    public static final String ENTITY_MP_CALC_ITEM = "epa_mpcalcitem";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_MP_CALC_ITEM);

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return this.serviceHelper.loadDynamicObjectArray(filters);
    }

    /**
     * 评估对象各期间的结果，按期间排序
     */
    public DynamicObject[] queryMpResultByObjId(long evalObjId) {
        // Rows are filtered by the evaluation object and ordered by period, then by id, so rows of
        // one period keep a stable order.
        return this.serviceHelper.query(null, new QFilter[]{new QFilter("evaobj", "=", evalObjId)}, "period,id");
    }
}
