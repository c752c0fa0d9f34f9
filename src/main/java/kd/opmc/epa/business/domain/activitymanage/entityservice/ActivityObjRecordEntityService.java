/*
 * Data access for node records through a single HR helper bound to that entity. Besides plain
 * delegation, it returns one object's records at a node sorted by creation time, and it collects
 * the distinct evaluation object ids that reached a given node status within an activity.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 评估对象节点记录（epa_actobjrecord）实体服务：评估对象每经过一个流程节点留一条记录，
 * 记录活动、评估对象、节点、节点序号、节点状态、启动方式等
 */
public class ActivityObjRecordEntityService {

    /** 评估对象节点记录 */
    public static final String ENTITY_ACT_OBJ_RECORD = "epa_actobjrecord";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_ACT_OBJ_RECORD);

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.queryOriginalArray(selectProperties, filters);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return this.serviceHelper.loadDynamicObjectArray(filters);
    }

    /**
     * 评估对象在该节点的记录，按创建时间先后
     */
    public DynamicObject[] queryRecordsByEvalIdAndNodeId(Long actEvalObjId, Long nodeId) {
        DynamicObject[] records = this.serviceHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("actevalobj", "=", actEvalObjId), new QFilter("assessnode", "=", nodeId)});
        // Sorts in place by creation time, oldest first; records without a creation time come
        // first instead of causing a null comparison error.
        Arrays.sort(records, Comparator.comparing(record -> record.getDate("createtime"),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return records;
    }

    /**
     * 考核活动中到过该节点状态的评估对象 id（去重）
     */
    public List<Long> queryEvalObjIdByActivityIdAndNode(Long activityId, AssessNodeStatusEnum nodeStatusEnum) {
        // The enum supplies both the node id and the status code, so one constant fixes both
        // filters.
        DynamicObject[] records = this.serviceHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", nodeStatusEnum.getNodeId()),
                new QFilter("nodestatus", "=", nodeStatusEnum.getStatus())});
        // distinct keeps first-seen order, so an object with several matching records appears
        // once, at its first position.
        return Arrays.stream(records).map(record -> record.getLong("actevalobj.id")).distinct()
                .collect(Collectors.toList());
    }

    public void save(DynamicObject[] records) {
        this.serviceHelper.save(records);
    }
}
