// Stand-in for the platform's tree-shaped entry grid: an entry grid that records whether its rows are collapsed.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
        this.record("setCollapse", collapse);
    }
}
