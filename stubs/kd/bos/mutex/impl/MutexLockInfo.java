// Stand-in for the platform's data lock request: which object of which entity, for which operation.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private String dataObjId;
    private String dataObjNumber;
    private String groupId;
    private String entityNumber;
    private String operationKey;
    private boolean strict;
    private String callSource;

    public MutexLockInfo() {
    }

    public MutexLockInfo(String dataObjId, String dataObjNumber, String groupId, String entityNumber,
                         String operationKey, boolean strict, String callSource) {
        this.dataObjId = dataObjId;
        this.dataObjNumber = dataObjNumber;
        this.groupId = groupId;
        this.entityNumber = entityNumber;
        this.operationKey = operationKey;
        this.strict = strict;
        this.callSource = callSource;
    }

    public String getDataObjId() {
        return this.dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getDataObjNumber() {
        return this.dataObjNumber;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperationKey() {
        return this.operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isStrict() {
        return this.strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public String getCallSource() {
        return this.callSource;
    }

    public void setCallSource(String callSource) {
        this.callSource = callSource;
    }
}
