// Stand-in for the platform's button control.
package kd.bos.form.control;

import kd.bos.form.control.events.ISuportClick;

public class Button extends Control implements ISuportClick {
}
