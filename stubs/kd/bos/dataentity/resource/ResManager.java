// Stand-in for the platform's resource texts: the default text, with {0}, {1}... (or %1$s, %s) filled from the arguments.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        String s = text;
        for (int i = 0; args != null && i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i])).replace("%" + (i + 1) + "$s", String.valueOf(args[i]));
        }
        // texts written with %s take the arguments in order
        for (int i = 0; args != null && i < args.length && s.contains("%s"); i++) {
            s = s.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i])));
        }
        return s;
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
