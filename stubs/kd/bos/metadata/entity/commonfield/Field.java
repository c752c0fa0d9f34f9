// Stand-in for the platform's field metadata: id, key, name and must-input, described as a plain map.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetaDescription;

public class Field extends MetaDescription {
    public void setId(String id) {
        this.set("id", id);
    }

    public void setKey(String key) {
        this.set("key", key);
    }

    public void setName(LocaleString name) {
        this.set("name", name);
    }

    public void setMustInput(Boolean mustInput) {
        this.set("mustInput", mustInput);
    }
}
