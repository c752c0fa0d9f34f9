// Stand-in for the platform's proxy that sends a view's events to its plug-ins in order.
package kd.bos.form.plugin;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.events.BeforeClosedEvent;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void fire(Consumer<IFormPlugin> event) {
        plugins.forEach(event);
    }

    /** The event to the plug-ins of one kind (e.g. list plug-ins). */
    public <T> void fire(Class<T> kind, Consumer<T> event) {
        plugins.stream().filter(kind::isInstance).map(kind::cast).forEach(event);
    }

    public void fireBeforeClosed(BeforeClosedEvent e) {
        plugins.forEach(p -> p.beforeClosed(e));
    }
}
