package kd.opmc.epa.common.constants;

/**
 * Area fields that the indicator dialogs neither draw nor require: they are filled when the
 * indicator is evaluated, not when it is set.
 */
public interface AssessTableConfConstants {
    /**
     * Normal indicator area.
     */
    String[] GEN_IGNORE_FIELD = {"soe", "soecombo", "adjustval", "qualityres"};
    /**
     * Plus/minus score area.
     */
    String[] ADD_SUB_IGNORE_FIELD = {"soe", "soecombo", "evalscore", "qualityres"};
    /**
     * Attach area.
     */
    String[] ATTACH_IGNORE_FIELD = {"description"};
}
