/*
 * Mutable row holder for the evaluator export of whole-form nodes: who is assessed, which flow
 * node, which role and which evaluator handles it, plus job, organisation and company. Every field
 * starts null and is stored exactly as set, with no checks. Turnover order is the only non-text
 * field; as a boxed Integer it can stay null, so code that sorts or unboxes it has to allow for
 * that.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 设置评估人导出的一行（整单节点）：评估对象、流程节点、角色与评估人
 */
public class EvaluatorListDataBO {

    /** 绩效档案编码 */
    private String perfFileNumber;

    /** 被评估对象姓名 */
    private String name;

    /** 被评估对象工号 */
    private String number;

    /** 流程名称 */
    private String processName;

    /** 节点名称 */
    private String nodeName;

    /** 评估人姓名 */
    private String handle;

    /** 是否手动设置 */
    private String isSetHandler;

    /** 角色名称 */
    private String role;

    /** 流转顺序 */
    private Integer turnoversort;

    /** 岗位 */
    private String job;

    /** 管理部门 */
    private String adminorg;

    /** 所属公司 */
    private String belongCom;

    public String getPerfFileNumber() {
        return this.perfFileNumber;
    }

    public void setPerfFileNumber(String perfFileNumber) {
        this.perfFileNumber = perfFileNumber;
    }

    /**
     * The assessed person's name; the evaluator's name is held separately in handle.
     */
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getProcessName() {
        return this.processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getHandle() {
        return this.handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    /**
     * Held as text, so the exported cell shows the flag in whatever form the caller wrote it.
     */
    public String getIsSetHandler() {
        return this.isSetHandler;
    }

    public void setIsSetHandler(String isSetHandler) {
        this.isSetHandler = isSetHandler;
    }

    public String getRole() {
        return this.role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Returns null when never set, so unboxing the result to int would throw.
     */
    public Integer getTurnoversort() {
        return this.turnoversort;
    }

    public void setTurnoversort(Integer turnoversort) {
        this.turnoversort = turnoversort;
    }

    public String getJob() {
        return this.job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getAdminorg() {
        return this.adminorg;
    }

    public void setAdminorg(String adminorg) {
        this.adminorg = adminorg;
    }

    public String getBelongCom() {
        return this.belongCom;
    }

    public void setBelongCom(String belongCom) {
        this.belongCom = belongCom;
    }
}
