// Stand-in for the platform's internationalisation service: the enabled languages (seeded inte_language rows, else the Lang values).
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class InteServiceImpl {
    /** The languages: rows of inte_language {number: language code, name} by id; none seeded, the Lang codes. */
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> list = new ArrayList<>();
        for (DynamicObject row : Store.load("inte_language", new QFilter[0], "id")) {
            list.add(new EnabledLang(row.getPkValue()));
        }
        if (list.isEmpty()) {
            for (Lang lang : Lang.values()) {
                list.add(new EnabledLang(lang.name()));
            }
        }
        return list;
    }
}
