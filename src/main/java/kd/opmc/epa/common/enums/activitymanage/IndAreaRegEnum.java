package kd.opmc.epa.common.enums.activitymanage;

import java.util.Arrays;
import java.util.Objects;

/**
 * The areas that hold indicators, with the entities of their configuration, of their indicators
 * in an indicator group and of their indicators on an evaluation object.
 */
public enum IndAreaRegEnum {
    NORM_INDCTR_AREA(2L, "epa_normalconf", "epa_genareaindicator", "epa_genareaind_assign"),
    PLUS_MINUS_AREA(3L, "epa_plusminusconf", "epa_addsubareaind", "epa_addsubareaind_assign"),
    ATTACH_AREA(4L, "epa_attachconf", "epa_attachareaind", "epa_attachareaind_assign");

    private final Long areaRegId;
    private final String areaConfEntity;
    private final String areaIndEntity;
    private final String objAreaIndEntity;

    IndAreaRegEnum(Long areaRegId, String areaConfEntity, String areaIndEntity, String objAreaIndEntity) {
        this.areaRegId = areaRegId;
        this.areaConfEntity = areaConfEntity;
        this.areaIndEntity = areaIndEntity;
        this.objAreaIndEntity = objAreaIndEntity;
    }

    /**
     * The area of a registration id, or null when that area holds no indicators.
     */
    public static IndAreaRegEnum get(Long areaRegId) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.areaRegId, areaRegId)).findFirst()
                .orElse(null);
    }

    public Long getAreaRegId() {
        return this.areaRegId;
    }

    public String getAreaConfEntity() {
        return this.areaConfEntity;
    }

    public String getAreaIndEntity() {
        return this.areaIndEntity;
    }

    public String getObjAreaIndEntity() {
        return this.objAreaIndEntity;
    }
}
