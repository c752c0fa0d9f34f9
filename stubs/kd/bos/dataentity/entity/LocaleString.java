// Stand-in for the platform's multi-language text; the current language comes from Lang.get().
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The text of the current language, else any text held. */
    public String getLocaleValue() {
        String v = get(Lang.get().name());
        if (v == null) {
            for (String s : values()) {
                if (s != null) {
                    return s;
                }
            }
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
