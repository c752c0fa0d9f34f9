// Stand-in for the platform's channel of client actions; each action is recorded on its view.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    /**
     * Client actions are only recorded here; the platform's proxy queues each one for the client.
     */
    @Override
    public void addAction(String action, Object param) {
        view.record("addAction " + action + " " + param);
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        view.record("invokeControlMethod " + key + " " + method + " " + Arrays.deepToString(args));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        view.record("setFieldProperty " + key + " " + property + " " + value);
    }
}
