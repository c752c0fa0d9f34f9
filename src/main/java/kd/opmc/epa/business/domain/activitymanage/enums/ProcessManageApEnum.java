/*
 * Ties each process-management list to the tab key that shows it, the left-panel node key it sits
 * under, and the form that renders its rows. Several constants share values: JOINED and ADD use
 * the same tab and form but differ in panel key, while the formulation, evaluation and
 * confirmation stages each share one panel key across their pending, in-progress and done tabs.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 执行过程管理页（epa_processmanage）的页签：页签标识、左侧面板（节点）标识、页签内列表的单据标识
 */
public enum ProcessManageApEnum {

    /** 已参与考核 */
    JOINED("joinedap", "-2", "epa_actevalobjjoined"),
    /** 添加评估对象面板中的已参与考核 */
    ADD("joinedap", "-6", "epa_actevalobjjoined"),
    /** 已退出 */
    EXITED("planpartap", "-6", "epa_actevalobjexited"),
    /** 未参与考核 */
    NOT_JOIN("notjoinap", "-5", "epa_actevalobjnotjoin"),
    /** 协办人 */
    COOPERATOR("coorganizerap", "-7", "epa_cooporganizer"),
    /** 考核完成 */
    FINISHED("finishap", "-1", "epa_assesscomplete"),
    /** 待制定 */
    TO_BE_FORMULATED("tobeformulatedap", "1", "epa_tobetargetformulate"),
    /** 制定中 */
    TARGET_FORMULATING("formulatingap", "1", "epa_targetformulating"),
    /** 制定完成 */
    TARGET_FORMULATED("formulatedap", "1", "epa_targetformulated"),
    /** 待评估 */
    TO_BE_EVALUATED("tobeevaluatedap", "4", "epa_tobeevaluated"),
    /** 评估中 */
    EVALUATING("evaluatingap", "4", "epa_evaluating"),
    /** 评估完成 */
    EVALUATED("evaluatedap", "4", "epa_evaluated"),
    /** 待汇总 */
    TO_BE_PERFORM_SUM("toperformsum", "5", "epa_tobeperfsum"),
    /** 汇总完成 */
    PERFORM_SUMED("performsumed", "5", "epa_performsumed"),
    /** 校准中 */
    PERF_CALIBRATING("perfcalibrating", "6", "epa_perfcalibrating"),
    /** 校准完成 */
    PERF_CALIBRATED("perfcalibrated", "6", "epa_perfcalibrated"),
    /** 待确认 */
    TO_BE_CONFIRMED("tobeconfirmedap", "8", "epa_tobeconfirmed"),
    /** 确认中 */
    CONFIRMING("confirmingap", "8", "epa_confirming"),
    /** 确认完成 */
    CONFIRMED("confirmedap", "8", "epa_confirmed");

    /**
     * Tab keys repeat (JOINED and ADD share one), so a tab key alone does not identify a constant.
     */
    private final String tab;

    /**
     * Panel keys are not unique across constants, so a lookup by panel key alone can match
     * several.
     */
    private final String labId;

    private final String formId;

    ProcessManageApEnum(String tab, String labId, String formId) {
        this.tab = tab;
        this.labId = labId;
        this.formId = formId;
    }

    public String getTab() {
        return this.tab;
    }

    public String getLabId() {
        return this.labId;
    }

    public String getFormId() {
        return this.formId;
    }
}
