// Stand-in for the platform's entry grid metadata: grid settings and columns; createControl gives the columns and the check-box setting.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp {
    public void setShowSeq(boolean showSeq) {
        this.set("showSeq", showSeq);
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.set("selchexkbox", showSelChexkbox);
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.set("orderAndFilter", orderAndFilter);
    }

    public void setMulti(boolean multi) {
        this.set("multi", multi);
    }

    public void setToolbarLocation(String toolbarLocation) {
        this.set("toolbarLocation", toolbarLocation);
    }

    public void setSplitPage(boolean splitPage) {
        this.set("splitPage", splitPage);
    }

    public void setPageType(String pageType) {
        this.set("pageType", pageType);
    }

    public void setPageRow(int pageRow) {
        this.set("pageRow", pageRow);
    }

    /** The description, with the columns under "columns". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = this.toMap();
        map.put("columns", map.remove("items"));
        return map;
    }
}
