// Stand-in for the HR layer's org tree model: which structure and detail entities an org tree list shows.
package kd.hr.hbp.common.util.org.model;

public class OrgTreeModel {

    private final String structEntity;

    private final String detailEntity;

    /** The structure entity and the detail entity; the three display switches have no effect here. */
    public OrgTreeModel(String structEntity, String detailEntity, boolean showA, boolean showB, boolean showC) {
        this.structEntity = structEntity;
        this.detailEntity = detailEntity;
    }

    public String getStructEntity() {
        return structEntity;
    }

    public String getDetailEntity() {
        return detailEntity;
    }
}
