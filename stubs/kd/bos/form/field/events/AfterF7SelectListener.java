// Stand-in for the platform's after-F7 listener of a base data field.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    default void afterF7Select(AfterF7SelectEvent evt) {
    }
}
