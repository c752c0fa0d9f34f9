// Stand-in for the platform's decimal column of a list, with its display format.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private String displayFormatString;

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }
}
