package kd.opmc.epa.common.enums.assessrule;

import java.util.Arrays;
import java.util.Objects;

/**
 * The area registrations of an assessment form with the entity of their configuration and the
 * entity (and page) of their evaluation records.
 */
public enum AreaConfEnum {
    EMPINFO_AREA(1L, "epa_empinfoconf", "epa_empinfoarea"),
    NORM_INDCTR_AREA(2L, "epa_normalconf", "epa_gen_areains"),
    PLUS_MINUS_AREA(3L, "epa_plusminusconf", "epa_addsub_areains"),
    ATTACH_AREA(4L, "epa_attachconf", "epa_attach_areains"),
    SUM_AREA(5L, "epa_sumconf", "epa_evalsumareains"),
    CUSTOM_AREA(6L, "epa_customareaconf", "epa_custom_areains");

    private final Long areaRegId;
    private final String areaConfEntity;
    private final String areaRecordEntity;

    AreaConfEnum(Long areaRegId, String areaConfEntity, String areaRecordEntity) {
        this.areaRegId = areaRegId;
        this.areaConfEntity = areaConfEntity;
        this.areaRecordEntity = areaRecordEntity;
    }

    /**
     * The area of a registration id, or null for an unknown id.
     */
    public static AreaConfEnum get(Long areaRegId) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.areaRegId, areaRegId)).findFirst()
                .orElse(null);
    }

    public String getAreaConfEntity() {
        return this.areaConfEntity;
    }

    public String getAreaRecordEntity() {
        return this.areaRecordEntity;
    }
}
