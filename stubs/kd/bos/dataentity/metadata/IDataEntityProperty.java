// Stand-in for the platform's data entity property interface: a named property of a type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    LocaleString getDisplayName();
}
