// Stand-in internal helper: stores workflow definitions (processes, nodes, roles) and maps them to the editor's objects.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.opmc.pbs.business.model.FlowNodeBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.FlowUserBo;
import kd.opmc.pbs.business.model.NodeRoleBo;

/**
 * Definitions live in pbs_flowdefproc (a process), pbs_flowdefnode (its nodes, "defproc") and
 * pbs_flowdefrole (a node's roles, "defnode"). A process's "nodeentry" mirrors its nodes.
 */
public final class FlowDefStore {
    public static final String PROC = "pbs_flowdefproc";
    public static final String NODE = "pbs_flowdefnode";
    public static final String ROLE = "pbs_flowdefrole";

    private FlowDefStore() {
    }

    /** A reference to the row of the entity with that id; null for id 0. */
    public static DynamicObject ref(String entity, long id) {
        if (id == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject(Store.type(entity));
        ref.set("id", id);
        return ref;
    }

    public static long newId(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", Store.nextId());
        }
        return row.getLong("id");
    }

    public static DynamicObject[] nodesOf(long procId) {
        return BusinessDataServiceHelper.load(NODE, "id", new QFilter[]{new QFilter("defproc", "=", procId)}, "entryseq,id");
    }

    public static DynamicObject[] rolesOf(long nodeId) {
        return BusinessDataServiceHelper.load(ROLE, "id", new QFilter[]{new QFilter("defnode", "=", nodeId)}, "roleseq,id");
    }

    /** Rewrites the process's "nodeentry" from its stored nodes and saves the process. */
    public static void syncNodeEntry(DynamicObject proc) {
        DynamicObjectCollection entry = proc.getDynamicObjectCollection("nodeentry");
        entry.clear();
        for (DynamicObject node : nodesOf(proc.getLong("id"))) {
            DynamicObject row = entry.addNew();
            node.values().forEach((k, v) -> {
                if (!(v instanceof DynamicObjectCollection)) {
                    row.set(k, v);
                }
            });
        }
        SaveServiceHelper.save(new DynamicObject[]{proc});
    }

    /**
     * Saves processes with the nodes their "nodeentry" holds. A node of another process is saved
     * as a new node of this one ("sourcenodeid" names the original) with copies of its roles.
     */
    public static Object[] saveProcs(DynamicObject[] procs) {
        for (DynamicObject proc : procs) {
            long procId = newId(proc);
            for (DynamicObject entryRow : new ArrayList<>(proc.getDynamicObjectCollection("nodeentry"))) {
                DynamicObject node = BusinessDataServiceHelper.newDynamicObject(NODE);
                entryRow.values().forEach(node::set);
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(node.getLong("id"), NODE);
                long sourceId = node.getLong("id");
                if (stored != null && stored.getLong("defproc.id") != procId) {
                    node.set("id", 0L);
                    node.set("sourcenodeid", sourceId);
                }
                node.set("defproc", ref(PROC, procId));
                long nodeId = newId(node);
                SaveServiceHelper.save(new DynamicObject[]{node});
                if (sourceId != 0L && sourceId != nodeId) {
                    copyRoles(sourceId, nodeId);
                }
            }
            syncNodeEntry(proc);
        }
        return procs;
    }

    private static void copyRoles(long fromNodeId, long toNodeId) {
        for (DynamicObject role : rolesOf(fromNodeId)) {
            role.set("id", 0L);
            role.set("defnode", ref(NODE, toNodeId));
            SaveServiceHelper.save(new DynamicObject[]{role});
        }
    }

    /** Deletes the nodes (and their roles) of the process whose ids are not kept. */
    public static void deleteNodesExcept(long procId, List<Long> keptNodeIds) {
        for (DynamicObject node : nodesOf(procId)) {
            if (!keptNodeIds.contains(node.getLong("id"))) {
                DeleteServiceHelper.delete(ROLE, new QFilter[]{new QFilter("defnode", "=", node.getLong("id"))});
                DeleteServiceHelper.delete(NODE, new QFilter[]{new QFilter("id", "=", node.getLong("id"))});
            }
        }
    }

    // ---- editor objects <-> rows ---------------------------------------------------------------

    public static FlowNodeBo toNodeBo(DynamicObject node) {
        FlowNodeBo bo = new FlowNodeBo();
        bo.setNodeNameMultiLang(node.getLocaleString("name"));
        long typeId = node.getLong("nodetype.id");
        bo.setNodeType(typeId);
        DynamicObject type = BusinessDataServiceHelper.loadSingle(typeId, "pbs_nodetype");
        if (type != null) {
            bo.setNodeTypeNameMultiLang(type.getLocaleString("name"));
        }
        bo.setNodeTypeCode(type == null ? node.getString("nodetypecode") : type.getString("number"));
        bo.setNodeWeight(node.getBigDecimal("nodeweight", false).doubleValue());
        bo.setNodeSeq(node.getInt("entryseq"));
        bo.setLast(node.getBoolean("islast"));
        return bo;
    }

    public static FlowNodeItemBo toNodeItemBo(DynamicObject node) {
        FlowNodeItemBo bo = new FlowNodeItemBo();
        bo.setId(node.getLong("id"));
        bo.setNodeNameMultiLang(node.getLocaleString("name"));
        bo.setNodeType(node.getLong("nodetype.id"));
        bo.setNodeTypeCode(node.getString("nodetypecode"));
        bo.setNodeWeight(node.getBigDecimal("nodeweight", false).doubleValue());
        bo.setNodeSeq(node.getInt("entryseq"));
        bo.setLast(node.getBoolean("islast"));
        bo.setMajorNode(node.getBoolean("ismajor"));
        bo.setMatrixNode(node.getBoolean("ismatrix"));
        bo.setHandlerType(node.getLong("handlertype"));
        bo.setAppointment(node.getLong("appointment"));
        bo.setMultiUserOrPost(ids(node.getString("multiuserorpost")));
        bo.setUserBoList(users(node.getString("users")));
        bo.setAdjustScoreLowerLimit(node.getBigDecimal("adjusetscorelowerlimit"));
        bo.setAdjustScoreUpLimit(node.getBigDecimal("adjustscoreuplimit"));
        bo.setCrossScore(node.getBoolean("crossscore"));
        bo.setSupportTotalScore(node.getBoolean("supporttotalscore"));
        bo.setManualOp(node.getBoolean("manualop"));
        bo.setSameAuditJump(node.getBoolean("sameauditjump"));
        bo.setCopy(node.getBoolean("iscopy"));
        bo.setCopyPerson(node.getLong("copyperson"));
        bo.setCopyAppointPerson(node.getLong("copyappointperson"));
        bo.setCopyAppointAdminOrg(node.getLong("copyappointadminorg"));
        bo.setCopyAppointPos(node.getLong("copyappointpos"));
        bo.setIsChange(node.getString("ischange"));
        bo.setNodeOp(node.getString("nodeop"));
        bo.setSourceNodeId(node.getLong("sourcenodeid"));
        List<NodeRoleBo> roles = new ArrayList<>();
        for (DynamicObject role : rolesOf(bo.getId())) {
            roles.add(toRoleBo(role));
        }
        bo.setNodeRoleList(roles);
        return bo;
    }

    /** Writes the node's settings to a pbs_flowdefnode row of the process (a new row for id 0). */
    public static DynamicObject toNodeRow(FlowNodeItemBo bo, long procId) {
        DynamicObject row = bo.getId() == 0L ? null : BusinessDataServiceHelper.loadSingle(bo.getId(), NODE);
        row = row == null ? BusinessDataServiceHelper.newDynamicObject(NODE) : row;
        row.set("id", bo.getId());
        row.set("defproc", ref(PROC, procId));
        row.set("name", bo.getNodeNameMultiLang());
        row.set("nodetype", ref("pbs_nodetype", bo.getNodeType() == null ? 0L : bo.getNodeType()));
        row.set("nodetypecode", bo.getNodeTypeCode());
        row.set("nodeweight", java.math.BigDecimal.valueOf(bo.getNodeWeight()));
        row.set("entryseq", bo.getNodeSeq());
        row.set("islast", bo.isLast());
        row.set("ismajor", bo.isMajorNode());
        row.set("ismatrix", bo.isMatrixNode());
        row.set("handlertype", bo.getHandlerType() == null ? 0L : bo.getHandlerType());
        row.set("appointment", bo.getAppointment());
        row.set("multiuserorpost", JSON.toJSONString(bo.getMultiUserOrPost()));
        row.set("users", JSON.toJSONString(bo.getUserBoList()));
        row.set("adjusetscorelowerlimit", bo.getAdjustScoreLowerLimit());
        row.set("adjustscoreuplimit", bo.getAdjustScoreUpLimit());
        row.set("crossscore", bo.isCrossScore());
        row.set("supporttotalscore", bo.isSupportTotalScore());
        row.set("manualop", bo.isManualOp());
        row.set("sameauditjump", bo.isSameAuditJump());
        row.set("iscopy", bo.isCopy());
        row.set("copyperson", bo.getCopyPerson());
        row.set("copyappointperson", bo.getCopyAppointPerson());
        row.set("copyappointadminorg", bo.getCopyAppointAdminOrg());
        row.set("copyappointpos", bo.getCopyAppointPos());
        row.set("ischange", bo.getIsChange());
        row.set("nodeop", bo.getNodeOp());
        row.set("sourcenodeid", bo.getSourceNodeId());
        return row;
    }

    public static NodeRoleBo toRoleBo(DynamicObject role) {
        NodeRoleBo bo = new NodeRoleBo();
        bo.setId(role.getLong("id"));
        bo.setFlag(role.getString("flag"));
        bo.setRoleNameMultiLang(role.getLocaleString("rolename"));
        bo.setRoleSeq(role.getInt("roleseq"));
        bo.setRoleType(role.getLong("roletype.id"));
        bo.setRoleWeight(role.getBigDecimal("roleweight", false).doubleValue());
        bo.setMinNum(role.getInt("minnum"));
        bo.setOutFlow(role.getString("outflow"));
        bo.setTurnoverSort(role.getInt("turnoversort"));
        bo.setReviewerCanEdit(role.getBoolean("reviewercanedit"));
        bo.setSecondF7(role.getLong("secondf7"));
        bo.setMultiUserOrPost(ids(role.getString("multiuserorpost")));
        bo.setUserBoList(users(role.getString("users")));
        String conf = role.getString("confjson");
        bo.setConfJson(conf == null || conf.isEmpty() ? new JSONObject() : JSON.parseObject(conf));
        return bo;
    }

    /** Writes the role to a pbs_flowdefrole row of the node (a new row for id 0). */
    public static DynamicObject toRoleRow(NodeRoleBo bo, long nodeId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ROLE);
        row.set("id", bo.getId());
        row.set("defnode", ref(NODE, nodeId));
        row.set("flag", bo.getFlag());
        row.set("rolename", bo.getRoleNameMultiLang());
        row.set("roleseq", bo.getRoleSeq());
        row.set("roletype", ref("pbs_roletype", bo.getRoleType() == null ? 0L : bo.getRoleType()));
        row.set("roleweight", java.math.BigDecimal.valueOf(bo.getRoleWeight()));
        row.set("minnum", bo.getMinNum());
        row.set("outflow", bo.getOutFlow());
        row.set("turnoversort", bo.getTurnoverSort());
        row.set("reviewercanedit", bo.isReviewerCanEdit());
        row.set("secondf7", bo.getSecondF7());
        row.set("multiuserorpost", JSON.toJSONString(bo.getMultiUserOrPost()));
        row.set("users", JSON.toJSONString(bo.getUserBoList()));
        row.set("confjson", bo.getConfJson() == null ? "{}" : bo.getConfJson().toJSONString());
        return row;
    }

    private static List<Long> ids(String json) {
        return json == null || json.isEmpty() ? new ArrayList<>() : JSON.parseArray(json, Long.class);
    }

    private static List<FlowUserBo> users(String json) {
        return json == null || json.isEmpty() ? new ArrayList<>() : JSON.parseArray(json, FlowUserBo.class);
    }
}
