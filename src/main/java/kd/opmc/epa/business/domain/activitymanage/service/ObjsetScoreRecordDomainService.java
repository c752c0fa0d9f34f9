/*
 * Builds and saves change records for the score and level of evaluation objects. Each record pairs
 * the new score and level passed in with the old ones read from the stored object, and adds the
 * node, reason, current user and time. saveEntityByEval applies the same new values to every
 * object and saves all the records in one call.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估对象结果修改记录（epa_objsetscorerecord）领域服务：每次修改评估对象的分数、等级留一条记录，
 * 记下节点、修改前后的分数和等级、原因、修改人和时间
 */
public class ObjsetScoreRecordDomainService {

    /** 结果修改记录 */
    public static final String ENTITY_OBJSET_SCORE_RECORD = "epa_objsetscorerecord";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_OBJSET_SCORE_RECORD);

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.query(selectProperties, filters);
    }

    /**
     * 为评估对象生成一条（未保存的）修改记录；修改前的分数、等级取自评估对象已保存的值
     */
    public DynamicObject generateObjsetScoreRecord(DynamicObject evalObj, BigDecimal score, String level,
            Object reason, Long nodeId) {
        DynamicObject record = this.serviceHelper.generateEmptyDynamicObject();
        // The old values come from the database, not from evalObj. The record must therefore be
        // generated before the new result is saved, or the old and new values will match.
        DynamicObject stored = new HRBaseServiceHelper("epa_actevalobj").queryOne("id,fsop,flop", evalObj.getPkValue());
        record.set("actevalobj", evalObj.getPkValue());
        record.set("activity", evalObj.getLong("activity.id"));
        record.set("assessnode", nodeId);
        // A missing stored object leaves both old fields null.
        record.set("oldscore", stored == null ? null : stored.getBigDecimal("fsop"));
        record.set("oldlevel", stored == null ? null : stored.getString("flop"));
        record.set("score", score);
        record.set("level", level);
        record.set("reason", reason);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        return record;
    }

    /**
     * 为每个评估对象保存一条修改记录
     */
    public void saveEntityByEval(DynamicObjectCollection evalObjs, BigDecimal score, String level, Object reason,
            Long nodeId) {
        // Each object triggers its own query for the stored score and level.
        DynamicObject[] records = evalObjs.stream()
                .map(evalObj -> this.generateObjsetScoreRecord(evalObj, score, level, reason, nodeId))
                .toArray(DynamicObject[]::new);
        this.serviceHelper.save(records);
    }
}
