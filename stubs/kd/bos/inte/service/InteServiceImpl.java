// Stand-in for the platform's internationalisation service: the languages of the stand-in (Lang values).
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceImpl {
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> list = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            list.add(new EnabledLang(lang.name()));
        }
        return list;
    }
}
