// Stand-in for the platform's multi-line text field metadata.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {
}
