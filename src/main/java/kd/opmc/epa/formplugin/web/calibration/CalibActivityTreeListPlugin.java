/*
 * Builds a one-level tree for the calibration list: a root labelled with the localized 全部 text,
 * and one child for each matching epa_activity, newest modification first. initializeTree makes
 * the first child the current node, and afterBindData later focuses and checks that same node, so
 * the two must run in that order. Clicking a node turns its id into an activity.id filter on the
 * list.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;

/**
 * 校准活动树
 */
public final class CalibActivityTreeListPlugin extends HRStandardTreeList {
    private static final String ENTITYNAME = "epa_activity";

    public CalibActivityTreeListPlugin() {
        super(ENTITYNAME);
    }

    /**
     * Rebuilds the root and its children on every call.
     */
    public void initializeTree(EventObject e) {
        this.initHRStandardTree();
    }

    private void initHRStandardTree() {
        TreeNode root = this.getRootNode();
        this.getTreeModel().setRoot(root);
        // The root becomes current first, so an empty activity list still leaves a valid current
        // node.
        this.getTreeModel().setCurrentNodeId(root.getId());
        root.setChildren(this.getAllActivity());
        root.setIsOpened(true);
        // 有活动时默认选中第一个
        if (!root.getChildren().isEmpty()) {
            this.getTreeModel().setCurrentNodeId(
                    root.getChildren().get(0).getId());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认选中第一个
        TreeNode root = this.getTreeModel().getRoot();
        TreeView tv = this.getControl("treeview");
        //获取树节点
        tv.focusNode(root.getTreeNode((String) this.getTreeModel().getCurrentNodeId()));
        tv.checkNode(root.getTreeNode((String) this.getTreeModel().getCurrentNodeId()));
        this.getView().updateView("treeview");
    }

    /**
     * 获取所有绩效评估活动
     */
    private List<TreeNode> getAllActivity() {
        List<TreeNode> children = new ArrayList<>();
        // “进入校准”节点
        QFilter qfilter = new QFilter("perfworkflow.entryentity.node", QCP.equals, 6L);
        qfilter.and(new QFilter("perfworkflow.entryentity.isshow", QCP.equals, "1"));
        // 活动状态：已发布
        qfilter.and(new QFilter("activitystatus", QCP.equals, "30"));
        // 叠加组织权限和数据规则
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId()
                , "36", this.getView().getFormShowParameter().getCheckRightAppId(), "epa_activity", "47150e89000000ac");
        // Users with rights on all orgs get no org filter; everyone else is limited to the orgs
        // returned for them.
        if (!result.hasAllOrgPerm()) {
            QFilter qFilter = new QFilter("org", QCP.in, result.getHasPermOrgs());
            qfilter.and(qFilter);
        }
        // Data rules for the same entity and permission item are added on top of the org filter.
        qfilter.and(DataValidateServiceHelper.getDataRule("epa_activity", "47150e89000000ac", new HashMap<>()));
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        // Results are sorted by modifytime descending, so the default first node is the most
        // recently modified activity.
        DynamicObject[] activitys = activityEntityService.query(new QFilter[]{qfilter}, "modifytime desc");
        Arrays.stream(activitys).forEach(data -> {
            // Each child's id is the activity id as text, which buildNodeClickFilter parses back
            // into a long.
            TreeNode treeNode = new TreeNode("root", data.getString("id"), data.getString("name"));
            treeNode.setExpend(true);
            children.add(treeNode);
        });
        return children;
    }

    protected TreeNode getRootNode() {
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部", "ReportFunctionPlugin_5", "opmc-epa-formplugin"));
        return root;
    }

    public QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        if ("root".equals(buildTreeListFilterEvent.getNodeId())) {
            // The root filters on activity id 0 instead of showing all activities.
            return new QFilter("activity.id", QCP.equals,  0L);
        } else {
            // A non-root node id must be numeric; otherwise parseLong throws.
            return new QFilter("activity.id", QCP.equals, Long.parseLong((String) buildTreeListFilterEvent.getNodeId()));
        }
    }
}
