// Stand-in for the platform's data set: rows of a query or an SQL statement, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Holds all rows in memory and offers only iteration and column names; the platform's data set
 * streams rows and offers copy, filter, join and groupBy.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> names;
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    /** The flat rows of a query, columns in the order of its selected names. */
    public DataSet(DynamicObjectCollection rows) {
        this.names = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            this.names.add(p.getName());
        }
        this.rows = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[this.names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(this.names.get(i));
            }
            this.rows.add(values);
        }
    }

    public List<String> getColumnNames() {
        return this.names;
    }

    @Override
    public boolean hasNext() {
        return this.next < this.rows.size();
    }

    @Override
    public Row next() {
        return new Row(this.names, this.rows.get(this.next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        this.next = this.rows.size();
    }
}
