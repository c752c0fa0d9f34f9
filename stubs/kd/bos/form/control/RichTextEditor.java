// Stand-in for the platform's rich text editor control: keeps and records its text.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
        this.record("setText", text);
    }
}
