/*
 * Three ways an evaluation object's assessment can be marked finished, each carrying the code
 * string that is stored on the object.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 评估对象的评估完成方式（epa_actevalobj.evalfinishtype）
 */
public enum EvalfinishtypeEnum {

    /** 评估完成后修改 */
    FINISHED_UPDATE_EVAL("20"),
    /** 手工录入 */
    HANDWORK_INPUT("30"),
    /** 未参与评估 */
    NOPART_EVAL("40");

    private final String type;

    EvalfinishtypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
