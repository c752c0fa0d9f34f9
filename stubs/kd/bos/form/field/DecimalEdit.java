// Stand-in for the platform's decimal field editor (a text editor for numbers).
package kd.bos.form.field;

public class DecimalEdit extends TextEdit {
}
