// Stand-in for the HR layer's extension proxy factory.
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginFilter;

public class HRPlugInProxyFactory {

    /** A proxy over the default implementation; the type, point and filter would select registered extensions, of which there are none. */
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, PluginFilter filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
