// Stand-in for the platform's base data field metadata: the base data entity it refers to.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    public void setBaseEntityNumber(String baseEntityNumber) {
        this.set("baseEntityNumber", baseEntityNumber);
    }

    public void setBaseEntityId(String baseEntityId) {
        this.set("baseEntityId", baseEntityId);
    }

    public void setViewDetail(boolean viewDetail) {
        this.set("viewDetail", viewDetail);
    }
}
