// Stand-in for the platform's column of a list.
package kd.bos.list;

public interface IListColumn {
    String getKey();

    String getListFieldKey();

    void setFixed(boolean fixed);
}
