package kd.sdk.opmc.epa.business.extpoint.args;

import kd.bos.form.IFormView;

/**
 * The evaluation page and whether its scores are checked against their ranges.
 */
public class ValidateScoreEventArgs {
    private IFormView view;
    private boolean validateScore;

    public IFormView getView() {
        return this.view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isValidateScore() {
        return this.validateScore;
    }

    public void setValidateScore(boolean validateScore) {
        this.validateScore = validateScore;
    }
}
