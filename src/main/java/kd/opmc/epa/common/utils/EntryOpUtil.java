/*
 * Both moves sort the selected indexes and shift each row one step at a time through the model.
 * They then write each row's new index into the sorted array, refresh the grid and reselect from
 * that array.
 */
package kd.opmc.epa.common.utils;

import java.util.Arrays;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * Moves the selected rows of an entry grid to its top or bottom, keeping their order, and keeps
 * them selected.
 */
public class EntryOpUtil {

    public static void moveTop(IFormView view, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        int[] rows = grid.getSelectRows();
        if (rows == null || rows.length == 0) {
            return;
        }
        // Ascending order matters: every earlier selected row already lies above the next one, so
        // moving it never changes the next row's index.
        int[] sorted = Arrays.stream(rows).sorted().toArray();
        IDataModel model = view.getModel();
        for (int i = 0; i < sorted.length; i++) {
            // Example: selections 5 and 2 sort to 2, 5; row 2 moves up twice to 0, then row 5
            // moves up four times to 1.
            for (int row = sorted[i]; row > i; row--) {
                model.moveEntryRowUp(entryKey, row);
            }
            sorted[i] = i;
        }
        view.updateView(entryKey);
        grid.selectRows(sorted);
    }

    public static void moveBottom(IFormView view, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        int[] rows = grid.getSelectRows();
        if (rows == null || rows.length == 0) {
            return;
        }
        int[] sorted = Arrays.stream(rows).sorted().toArray();
        IDataModel model = view.getModel();
        int last = model.getEntryEntity(entryKey).size() - 1;
        for (int i = sorted.length - 1; i >= 0; i--) {
            // Working from the bottom up never shifts a row still waiting above: with 6 rows and
            // selections 1 and 3, row 3 goes to 5, then row 1 goes to 4.
            int target = last - (sorted.length - 1 - i);
            for (int row = sorted[i]; row < target; row++) {
                model.moveEntryRowDown(entryKey, row);
            }
            sorted[i] = target;
        }
        view.updateView(entryKey);
        grid.selectRows(sorted);
    }
}
