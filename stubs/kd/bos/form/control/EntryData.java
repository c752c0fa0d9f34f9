// Stand-in for the platform's page of rows that an entry grid shows: the rows and the index after the last.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return this.dataEntitys;
    }

    public int getEndIndex() {
        return this.dataEntitys.length;
    }
}
