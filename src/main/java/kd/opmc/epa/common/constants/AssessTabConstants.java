package kd.opmc.epa.common.constants;

/**
 * Keys of the assessment form wizard's tabs.
 */
public interface AssessTabConstants {
    /**
     * Fields of the base page ("basepageap") that must be filled before the wizard moves on.
     */
    String[] BASE_PAGE_AP_MUST_INPUT = {"name", "evalway", "scorecalcway"};
}
