package kd.opmc.epa.common.constants;

import java.math.BigDecimal;

/**
 * Bounds of the performance summary.
 */
public interface PerformSummaryConstants {
    /**
     * Lowest score a summary or result may have.
     */
    BigDecimal MIN_SCORE_BIG = BigDecimal.valueOf(-10000L);
    /**
     * Highest score a summary or result may have.
     */
    BigDecimal MAX_SCORE_BIG = BigDecimal.valueOf(10000L);
}
