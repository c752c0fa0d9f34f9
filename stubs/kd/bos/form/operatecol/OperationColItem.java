// Stand-in for the platform's item of an operation column: the operation it raises, how it shows, whether it is visible.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetaDescription;

public class OperationColItem extends MetaDescription {
    public void setId(String id) {
        this.set("id", id);
    }

    public void setOperationKey(String operationKey) {
        this.set("operationKey", operationKey);
    }

    public void setOperationName(LocaleString operationName) {
        this.set("operationName", operationName);
    }

    public void setShowStyle(int showStyle) {
        this.set("showStyle", showStyle);
    }

    public void setIcon(String icon) {
        this.set("icon", icon);
    }

    public void setVisible(Boolean visible) {
        this.set("visible", visible);
    }
}
