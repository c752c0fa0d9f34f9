// Stand-in for the platform's enabled language: its id (the inte_language row's, else the language code).
package kd.bos.inte.api;

public class EnabledLang {
    private final Object id;

    public EnabledLang(Object id) {
        this.id = id;
    }

    public Object getId() {
        return this.id;
    }
}
