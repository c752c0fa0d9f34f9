/*
 * Looks up performance files by id or by number for result import. Both methods run a single IN
 * query against the file entity.
 */
package kd.opmc.epa.business.application.service.perfresult;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效结果应用服务：导入绩效结果时查询所引用的绩效档案（pmd_perffile）
 */
public class PerfResultApplicationService {

    /** 绩效档案 */
    private static final String ENTITY_PERFFILE = "pmd_perffile";

    private final HRBaseServiceHelper perfFileHelper = new HRBaseServiceHelper(ENTITY_PERFFILE);

    /**
     * 按 id 查询绩效档案
     */
    public DynamicObject[] getPerffileListByIds(List<Long> perfFileIds) {
        // Files are matched with an IN filter on the primary key. Ids that do not exist simply
        // produce no element.
        return this.perfFileHelper.query(new QFilter[]{new QFilter("id", "in", perfFileIds)});
    }

    /**
     * 按编码查询绩效档案
     */
    public DynamicObject[] getPerffileListByNumbers(List<String> perfFileNumbers) {
        // Matching is on the file's number field instead of its id, for input that identifies
        // files by code.
        return this.perfFileHelper.query(new QFilter[]{new QFilter("number", "in", perfFileNumbers)});
    }
}
