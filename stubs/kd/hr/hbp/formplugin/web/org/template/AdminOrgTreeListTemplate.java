// Stand-in for the HR layer's tree list template of admin orgs: a node's orgs are its org and, if asked, its sub-orgs in the struct entity.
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

    /** The clicked node's org and, where isDefDirectlySubOrg says so, its sub-orgs (struct rows whose parentorg it is). */
    public List<Long> getAllOrgBoIdList() {
        Long node = Long.valueOf(String.valueOf(getTreeModel().getCurrentNodeId()));
        List<Long> ids = new ArrayList<>(List.of(node));
        if (isDefDirectlySubOrg()) {
            for (DynamicObject struct : Store.load(orgTreeModel.getStructEntity(), new QFilter[] {new QFilter("parentorg.id", "=", node)}, null)) {
                ids.add(struct.getLong("adminorg.id"));
            }
        }
        return ids;
    }
}
