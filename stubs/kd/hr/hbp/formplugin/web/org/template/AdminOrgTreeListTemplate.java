// Stand-in for the HR layer's tree list template of admin orgs: the tree's orgs are the store's rows of the model's detail entity.
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public abstract class AdminOrgTreeListTemplate extends AbstractTreeListPlugin {
    private final OrgTreeModel orgTreeModel;

    protected AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        this.orgTreeModel = orgTreeModel;
    }

    /** The tree panel's filter button. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btntreefilter");
    }

    /** The list's field that holds the org of a row. */
    protected String getListPermProKey() {
        return "org";
    }

    protected boolean isDefDirectlySubOrg() {
        return false;
    }

    /** The clicked org filters the list by its org field. */
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        return new QFilter(getListPermProKey() + ".id", "=", e.getNodeId());
    }

    /** The ids of the orgs the tree holds (their boid where rows have one). */
    public List<Long> getAllOrgBoIdList() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.load(orgTreeModel.getDetailEntity(), new QFilter[0], null)) {
            ids.add(org.containsProperty("boid") ? org.getLong("boid") : org.getLong("id"));
        }
        return ids;
    }
}
