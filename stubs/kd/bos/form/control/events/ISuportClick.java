// Stand-in for the platform's marker of controls that take click listeners.
package kd.bos.form.control.events;

public interface ISuportClick {
    void addClickListener(ClickListener listener);
}
