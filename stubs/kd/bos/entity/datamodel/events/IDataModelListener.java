// Stand-in for the platform's listener of a data model's changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelListener {
    void propertyChanged(PropertyChangedArgs e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);
}
