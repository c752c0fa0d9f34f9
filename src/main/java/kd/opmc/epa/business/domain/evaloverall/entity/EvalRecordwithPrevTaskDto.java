/*
 * Immutable pair of previous-role summary records for an overall-evaluation task: one record
 * supplies the comment carried forward to the next role, the other supplies the grade. Both are
 * set once by the constructor, and either may be null because nothing checks them.
 */
package kd.opmc.epa.business.domain.evaloverall.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 总评任务对应的上一角色记录：带出评语的汇总记录与带出等级的汇总记录
 */
public class EvalRecordwithPrevTaskDto {

    /** 上一"评语带入下一角色"任务的汇总记录 */
    private DynamicObject prevEvalRecord;

    /** 上一"等级带入下一角色"任务的汇总记录 */
    private DynamicObject prevGradeRecord;

    public EvalRecordwithPrevTaskDto(DynamicObject prevEvalRecord, DynamicObject prevGradeRecord) {
        this.prevEvalRecord = prevEvalRecord;
        this.prevGradeRecord = prevGradeRecord;
    }

    public DynamicObject getPrevEvalRecord() {
        return this.prevEvalRecord;
    }

    public DynamicObject getPrevGradeRecord() {
        return this.prevGradeRecord;
    }
}
