package kd.sdk.opmc.epa.business.extpoint.args;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Refreshes the tabs of the card that adds evaluation objects, with the card counts.
 */
public class RefreshAddTabEventArgs {
    private IFormView view;
    private Map<String, Integer> joinInCountMap;

    public IFormView getView() {
        return this.view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Map<String, Integer> getJoinInCountMap() {
        return this.joinInCountMap;
    }

    public void setJoinInCountMap(Map<String, Integer> joinInCountMap) {
        this.joinInCountMap = joinInCountMap;
    }
}
