// Stand-in for the platform's multi-select base data field editor: its lookup list picks several rows.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
