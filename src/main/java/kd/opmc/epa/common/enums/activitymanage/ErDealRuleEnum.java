package kd.opmc.epa.common.enums.activitymanage;

import java.util.Arrays;
import java.util.Objects;

/**
 * The rules ("erdealrule") of a multi-period summary for periods without a result, each with the
 * field of "epa_mpruleset" that holds its tip.
 */
public enum ErDealRuleEnum {
    DEAL_RULE_1("1", "textfield"),
    DEAL_RULE_2("2", "textfield1"),
    DEAL_RULE_3("3", "textfield2");

    private final String code;
    private final String field;

    ErDealRuleEnum(String code, String field) {
        this.code = code;
        this.field = field;
    }

    /**
     * The rule of a code; an unset or unknown code is rule "1", as the rule pages store it.
     */
    public static ErDealRuleEnum getRuleByCode(String code) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.code, code)).findFirst().orElse(DEAL_RULE_1);
    }

    public String getCode() {
        return this.code;
    }

    public String getField() {
        return this.field;
    }
}
