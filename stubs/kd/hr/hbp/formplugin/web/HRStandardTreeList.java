// Stand-in for the HR layer's tree list plug-in base over one entity.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public abstract class HRStandardTreeList extends AbstractTreeListPlugin {
    private final String entityName;

    protected HRStandardTreeList(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
