// Stand-in for the platform's option metadata of a combo field: id, caption and value.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetaDescription;

public class ComboItem extends MetaDescription {
    public String getId() {
        return (String) this.get("id");
    }

    public void setId(String id) {
        this.set("id", id);
    }

    public LocaleString getCaption() {
        return (LocaleString) this.get("caption");
    }

    public void setCaption(LocaleString caption) {
        this.set("caption", caption);
    }

    public String getValue() {
        return (String) this.get("value");
    }

    public void setValue(String value) {
        this.set("value", value);
    }
}
