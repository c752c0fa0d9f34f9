/*
 * Wraps an HR service helper bound to the interview object entity. It loads by id, queries by an
 * id list or by filters, and saves in batches. A null id returns null without calling the helper.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 面谈对象（epa_interviewobj）实体服务：interact 面谈活动，evalobj 评估对象，employee、perffile，
 * interstatus 面谈状态，interflow 面谈流程，interflowins 面谈流程实例（pbs_flowruproc），modifytime
 */
public class InterviewObjEntityService {

    public static final String ENTITY_INTERVIEW_OBJ = "epa_interviewobj";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_INTERVIEW_OBJ);

    public DynamicObject[] queryInterviewobjsById(String selectProperties, List<Long> interObjIds) {
        // Returns only the given properties, unlike loadSingle, which loads the full object.
        return this.serviceHelper.query(selectProperties, new QFilter[]{new QFilter("id", "in", interObjIds)});
    }

    public DynamicObject loadSingle(Long interObjId) {
        return interObjId == null ? null : this.serviceHelper.loadSingle(interObjId);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.query(selectProperties, filters);
    }

    public void save(DynamicObject[] interObjs) {
        this.serviceHelper.save(interObjs);
    }
}
