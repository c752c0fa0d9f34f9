// Stand-in for the platform's row of a data set: values by column name (any case) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.standin.Store;

public class Row {
    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(int index) {
        return this.values[index];
    }

    public Object get(String name) {
        for (int i = 0; i < this.names.size(); i++) {
            if (this.names.get(i).toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return this.values[i];
            }
        }
        throw new IllegalArgumentException("no column " + name + " in " + this.names);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Long.valueOf(new BigDecimal(v.toString().trim()).longValue());
    }

    public Integer getInteger(String name) {
        Long v = getLong(name);
        return v == null ? null : v.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : Store.same(v, Boolean.TRUE);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.names.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(this.names.get(i)).append('=').append(this.values[i]);
        }
        return sb.toString();
    }
}
