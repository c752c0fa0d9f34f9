// Stand-in for the platform's row-click event of an entry grid or card entry: the control and the row index.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return this.row;
    }
}
