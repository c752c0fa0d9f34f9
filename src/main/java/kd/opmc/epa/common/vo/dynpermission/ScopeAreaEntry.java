package kd.opmc.epa.common.vo.dynpermission;

/**
 * One scoring scope of a flow node: which score content is shown in which score display area.
 */
public class ScopeAreaEntry {
    private Long scoreContentId;
    private Long scoreShowAreaId;
    private Integer seq;

    public Long getScoreContentId() {
        return this.scoreContentId;
    }

    public void setScoreContentId(Long scoreContentId) {
        this.scoreContentId = scoreContentId;
    }

    public Long getScoreShowAreaId() {
        return this.scoreShowAreaId;
    }

    public void setScoreShowAreaId(Long scoreShowAreaId) {
        this.scoreShowAreaId = scoreShowAreaId;
    }

    public Integer getSeq() {
        return this.seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
