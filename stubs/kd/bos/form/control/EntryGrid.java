// Stand-in for the platform's entry grid: keeps its selected rows and listeners, fires row, link, bind and pack events, records its display changes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    protected int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public IDataModel getModel() {
        return this.getView().getModel();
    }

    /** The entry whose rows the grid shows; the grid's key. */
    public String getEntryKey() {
        return this.getKey();
    }

    public EntryData getEntryData() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(this.getEntryKey());
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return this.selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
        this.record("selectRows", this.selectRows);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        this.rowClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        this.bindDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        this.hyperLinkListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        this.packageDataListeners.add(listener);
    }

    public void entryRowClick(int row) {
        this.fireRowClick(row);
    }

    /** A click on a row: the row becomes the focused and selected one, then entryRowClick goes to the listeners. */
    public void fireRowClick(int row) {
        this.getModel().setEntryCurrentRowIndex(this.getEntryKey(), row);
        this.selectRows = new int[] {row};
        for (RowClickEventListener listener : new ArrayList<>(this.rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** A click on the link of a cell: hyperLinkClick goes to the listeners. */
    public void fireHyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : new ArrayList<>(this.hyperLinkListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** Called by the view once the grid has bound its rows. */
    public void fireBindData() {
        for (EntryGridBindDataListener listener : new ArrayList<>(this.bindDataListeners)) {
            listener.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }

    /** Called by the view for each cell it packs. */
    public void firePackageData(PackageDataEvent e) {
        for (PackageDataListener listener : new ArrayList<>(this.packageDataListeners)) {
            listener.packageData(e);
        }
    }

    public void setCellStyle(List<CellStyle> styles) {
        this.record("setCellStyle", styles);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        this.record("setColumnProperty", fieldKey, property, value);
    }

    public void setRowBackcolor(String color, int[] rows) {
        this.record("setRowBackcolor", color, rows);
    }

    public void setRowLock(boolean lock, int[] rows) {
        this.record("setRowLock", lock, rows);
    }

    public void setSplitPage(Boolean splitPage) {
        this.record("setSplitPage", splitPage);
    }
}
