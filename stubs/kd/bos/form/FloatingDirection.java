// Stand-in for the platform's anchor of a floating form.
package kd.bos.form;

public enum FloatingDirection {
    BottomRight, RightCenter
}
