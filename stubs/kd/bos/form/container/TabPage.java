// Stand-in for the platform's tab page: a container that records its caption.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    public void setText(LocaleString text) {
        this.record("setText", text);
    }
}
