// Stand-in for the platform's metadata of a form control: id, key, name, width, style; createControl gives its plain description.
package kd.bos.metadata.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetaDescription;

public class ControlAp extends MetaDescription {
    public String getId() {
        return (String) this.get("id");
    }

    public void setId(String id) {
        this.set("id", id);
    }

    public String getKey() {
        return (String) this.get("key");
    }

    public void setKey(String key) {
        this.set("key", key);
    }

    public void setName(LocaleString name) {
        this.set("name", name);
    }

    public void setWidth(LocaleString width) {
        this.set("width", width);
    }

    public void setParentId(String parentId) {
        this.set("parentId", parentId);
    }

    public Style getStyle() {
        return (Style) this.get("style");
    }

    public void setStyle(Style style) {
        this.set("style", style);
    }

    public Map<String, Object> createControl() {
        return this.toMap();
    }
}
