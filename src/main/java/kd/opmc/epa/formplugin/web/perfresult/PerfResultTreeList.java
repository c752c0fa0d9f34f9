/*
 * Shows an administrative-organization tree, built from haos_adminorgstruct and
 * haos_adminorgdetail through the template, beside the performance result list. Clicking a node
 * filters results by affiliateadminorg unless the user holds permission on every organization. The
 * tree filter button opens a small floating dialog anchored to itself, which carries the
 * chkshowdisable flag kept in the page cache.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

/**
 * 绩效结果Tree列表。
 */
public final class PerfResultTreeList extends AdminOrgTreeListTemplate {

    public PerfResultTreeList() {
        super(new OrgTreeModel("haos_adminorgstruct", "haos_adminorgdetail", true, true, false));
    }

    @Override
    protected String getListPermProKey() {
        return "affiliateadminorg";
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "36", appId,
                "epa_performanceresult", "47150e89000000ac");
        if(result.hasAllOrgPerm()){
            return null;
        }
        // Runs the same permission lookup as the result list. Returning null adds no filter, so
        // all-organization users see every organization's results; everyone else is limited to the
        // ids from getAllOrgBoIdList.
        return new QFilter("affiliateadminorg.id", QCP.in, getAllOrgBoIdList());
    }

    @Override
    protected boolean isDefDirectlySubOrg() {
        // Whether direct sub-organizations are included follows the current state of the
        // chkincludechild checkbox.
        return (Boolean) this.getModel().getValue("chkincludechild");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Lower-casing with Locale.ROOT keeps the key comparison independent of the default
        // locale. Clicks on any other control are ignored.
        String lowerKey = key.toLowerCase(Locale.ROOT);
        if ("btntreefilter".equals(lowerKey)) {
            FormShowParameter formShowParameter = this.showAdminOrgTreeFilterDialog();
            formShowParameter.setShowTitle(false);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 行政组织过滤。
     */
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId("pmd_orgtreefiter");
        String chkShowDisable = this.getPageCache().get("chkshowdisable");
        // When the page cache holds no entry, the string "false" is passed, so the dialog always
        // receives a value.
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable == null ? String.valueOf(Boolean.FALSE) : chkShowDisable);
        return formShowParameter;
    }
}
