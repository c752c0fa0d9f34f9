// Stand-in for the platform's event of a hyperlink clicked in a list row.
package kd.bos.form.events;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }
}
