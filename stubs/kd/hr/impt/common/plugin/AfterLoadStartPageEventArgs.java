// Stand-in for the HR import event after the import start page loads: the page that started it, and the import's settings.
package kd.hr.impt.common.plugin;

public class AfterLoadStartPageEventArgs {

    private final String pageId;

    private String extParams;

    private boolean serialModel;

    public AfterLoadStartPageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    /** Text handed on to the validator stage (BeforeInitValidatorEventArgs). */
    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }
}
