package kd.sdk.opmc.epa.business.extpoint;

import kd.sdk.opmc.epa.business.extpoint.args.IndicatorSingleSubmitEventArgs;

/**
 * Extension point that checks a single evaluation object's indicators before they are submitted;
 * it cancels the submit through the event args' operation args.
 */
public interface IndicatorSingleSubmitExtPlugin {
    void onSingleIndicatorSubmit(IndicatorSingleSubmitEventArgs args);
}
