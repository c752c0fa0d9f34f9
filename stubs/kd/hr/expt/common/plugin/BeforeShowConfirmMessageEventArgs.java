// Stand-in for the HR export event before the export is confirmed: the page that started it, and the export's settings.
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {

    private final String pageId;

    private String extParams;

    private String formId;

    public BeforeShowConfirmMessageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    /** Text handed on to BeforeQueryPrimaryKeysEventArgs. */
    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    public String getFormId() {
        return formId;
    }

    /** The export template's form. */
    public void setFormId(String formId) {
        this.formId = formId;
    }
}
