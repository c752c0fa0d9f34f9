// Stand-in for the platform's card entry: an entry shown as cards; records the card selected and which card children show.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void selectCard(int row) {
        this.selectRows = new int[] {row};
        this.record("selectCard", row);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        this.record("setChildVisible", visible, row, keys);
    }
}
