// Stand-in for the platform's operation options: named string variables handed to an operation.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        this.variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return this.variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return this.variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return this.variables.containsKey(name);
    }

    @Override
    public String toString() {
        return this.variables.toString();
    }
}
