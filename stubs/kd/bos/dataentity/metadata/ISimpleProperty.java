// Stand-in for the platform's simple (plain value) property interface.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
