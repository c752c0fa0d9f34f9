// Stand-in for the platform's enabled language: its id is the language code.
package kd.bos.inte.api;

public class EnabledLang {
    private final String id;

    public EnabledLang(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
