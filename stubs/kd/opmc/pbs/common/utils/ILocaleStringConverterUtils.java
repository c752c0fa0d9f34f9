// Stand-in for the performance base services' conversions between stored and plain multi-language texts.
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

/** Copies stored multi-language values into plain LocaleString objects (null stays null). */
public class ILocaleStringConverterUtils {
    private ILocaleStringConverterUtils() {
    }

    public static LocaleString getLocaleString(OrmLocaleValue value) {
        return ormLocaleStringToLocaleString(value);
    }

    public static LocaleString ormLocaleStringToLocaleString(ILocaleString value) {
        if (value == null) {
            return null;
        }
        LocaleString text = new LocaleString();
        text.putAll(value);
        return text;
    }
}
