// Stand-in for the platform's toolbar: a control whose item clicks go to its item-click listeners.
package kd.bos.form.control;

public class Toolbar extends Control {
}
