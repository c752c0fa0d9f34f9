package kd.sdk.opmc.epa.business.extpoint;

import kd.sdk.opmc.epa.business.extpoint.args.ValidateScoreEventArgs;

/**
 * Extension point that decides whether an evaluation page checks the scores entered against
 * their ranges.
 */
public interface ValidateScoreExtPlugin {
    void onValidateScore(ValidateScoreEventArgs args);
}
