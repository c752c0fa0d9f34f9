package kd.opmc.epa.common.enums.activitymanage;

import java.util.Arrays;
import java.util.Objects;

/**
 * The area registrations ("areareg") that an evaluation object's areas are built from, with the
 * form of each area in every stage: indicator assignment, evaluation, result view and result
 * confirmation.
 */
public enum AreaRegEnum {
    NORM_INDCTR_AREA(2L, "epa_genareains_assign", "epa_gen_areains", "epa_genarea_evalres",
            "epa_genarea_confirm"),
    PLUS_MINUS_AREA(3L, "epa_addsubareains_assign", "epa_addsub_areains", "epa_addsubarea_evalres",
            "epa_addsubarea_confirm"),
    ATTACH_AREA(4L, "epa_attachareains_assign", "epa_attach_areains", "epa_attacharea_evalres",
            "epa_attacharea_confirm"),
    SUM_AREA(5L, "epa_evalsumareains", "epa_evalsumareains", "epa_sumarearecord_dv",
            "epa_confirm_sumareatpl"),
    CUSTOM_AREA(6L, "epa_objcustomarea", "epa_custom_areains", "epa_objcustomareains",
            "epa_objcustomareains");

    private final Long areaPkId;
    private final String evalObjAreaPageIdOfAssign;
    private final String evalObjAreaPageIdOfEval;
    private final String evalResultPageId;
    private final String evalConfirmPageId;

    AreaRegEnum(Long areaPkId, String evalObjAreaPageIdOfAssign, String evalObjAreaPageIdOfEval,
            String evalResultPageId, String evalConfirmPageId) {
        this.areaPkId = areaPkId;
        this.evalObjAreaPageIdOfAssign = evalObjAreaPageIdOfAssign;
        this.evalObjAreaPageIdOfEval = evalObjAreaPageIdOfEval;
        this.evalResultPageId = evalResultPageId;
        this.evalConfirmPageId = evalConfirmPageId;
    }

    /**
     * The area of a registration id, or null for an id that is none of these areas.
     */
    public static AreaRegEnum get(Long areaRegId) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.areaPkId, areaRegId)).findFirst()
                .orElse(null);
    }

    public Long getAreaPkId() {
        return this.areaPkId;
    }

    public Long getAreaRegId() {
        return this.areaPkId;
    }

    public String getEvalObjAreaPageIdOfAssign() {
        return this.evalObjAreaPageIdOfAssign;
    }

    public String getEvalObjAreaPageIdOfEval() {
        return this.evalObjAreaPageIdOfEval;
    }

    public String getEvalResultPageId() {
        return this.evalResultPageId;
    }

    public String getEvalConfirmPageId() {
        return this.evalConfirmPageId;
    }
}
