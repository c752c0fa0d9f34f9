package kd.sdk.opmc.epa.business.extpoint.args;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Asks for the counts of an activity's node cards, keyed by card (e.g. "joined" or a node's
 * position), from the activity and its time plan rows.
 */
public class AssemblePageTabCountEventArgs {
    private Long activityId;
    private DynamicObjectCollection entryEntity;
    private Map<String, Integer> joinInCountMap;

    public Long getActivityId() {
        return this.activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public DynamicObjectCollection getEntryEntity() {
        return this.entryEntity;
    }

    public void setEntryEntity(DynamicObjectCollection entryEntity) {
        this.entryEntity = entryEntity;
    }

    public Map<String, Integer> getJoinInCountMap() {
        return this.joinInCountMap;
    }

    public void setJoinInCountMap(Map<String, Integer> joinInCountMap) {
        this.joinInCountMap = joinInCountMap;
    }
}
