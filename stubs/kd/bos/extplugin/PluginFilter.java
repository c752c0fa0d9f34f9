// Stand-in for the platform's filter over registered extension plug-ins (the stand-in registers none).
package kd.bos.extplugin;

public interface PluginFilter {
}
