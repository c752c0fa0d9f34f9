// Stand-in for the platform's one-time download URL request: the file path, entity, object and permission item.
package kd.bos.attachment;

public class DisposableUrlParam {
    private String path;
    private String entityNum;
    private String permItem;
    private long pkId;

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEntityNum() {
        return this.entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItem() {
        return this.permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    public long getPkId() {
        return this.pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }
}
