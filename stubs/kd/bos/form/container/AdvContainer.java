// Stand-in for the platform's advanced (collapsible) panel: a container that records its tips.
package kd.bos.form.container;

import kd.bos.entity.Tips;

public class AdvContainer extends Container {
    public void addTips(Tips tips) {
        this.record("addTips", tips);
    }
}
