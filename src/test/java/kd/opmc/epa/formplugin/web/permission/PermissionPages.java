/*
 * Builds the shared setup for both permission forms and opens them. seed resets the Store with the
 * scheme base, the plans and the form's layout, then adds any extra JSON. It registers control
 * types, creates two localized name tables in SQL, and stores plan 303's preset dynamic
 * permission. It returns that permission's id, which the tests pass to open as processpermsetting.
 * open puts name/value pairs into a FormShowParameter and opens the form with no parent page.
 */
package kd.opmc.epa.formplugin.web.permission;

import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Sql;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.scheme.SchemeSeed;

/** The permission forms' seed: scheme 11's plans, plan 303's preset permission, the forms' controls and field-name tables. */
final class PermissionPages {

    private PermissionPages() {
    }

    /** Seeds the rows and the form's layout; returns the id of plan 303's preset dynamic permission. */
    static long seed(String formId, String... more) {
        // The layout template takes the form id, so one layout seed serves both
        // epa_permissionsetting and epa_act_permissionsetting.
        SchemeSeed.reset(SchemeSeed.BASE, SchemeSeed.PLANS, String.format(SchemeSeed.PERMISSION_LAYOUT, formId));
        // The extra seeds run after the reset, so they add to the base rows instead of being
        // wiped.
        for (String seed : more) {
            kd.bos.standin.Store.seed(seed);
        }
        // The controls are registered by type, so the plugins can fetch them as card entries,
        // combos, basedata fields and labels.
        SchemeSeed.controls(CardEntry.class, "actentryentity", "nodeentryentity");
        SchemeSeed.controls(ComboEdit.class, "workflow");
        SchemeSeed.controls(BasedataEdit.class, "scoreshowarea");
        SchemeSeed.controls(Label.class, "finishassess", "scopearea", "contentarea", "explanitem", "packupitem");
        // Two localized tables of field names are created, each with one zh_CN row: field 85 and
        // custom entry 731.
        Sql.execute("CREATE TABLE t_epa_areafieldreg_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(50))");
        Sql.execute("INSERT INTO t_epa_areafieldreg_l VALUES (85, 'zh_CN', '员工工号')");
        Sql.execute("CREATE TABLE t_epa_norconfentry_l (fentryid BIGINT, flocaleid VARCHAR(10), ffieldcustname VARCHAR(50))");
        Sql.execute("INSERT INTO t_epa_norconfentry_l VALUES (731, 'zh_CN', '目标名称')");
        // The preset is built from plan 303 as loaded from epa_executescheme and inserted before
        // the form opens, so the form edits stored data and the saves can be reloaded by id.
        DynamicPermissionConfigVO preset = PresetPermissionUtils.setDynamicPermissionConfigVO(
            BusinessDataServiceHelper.loadSingle(303L, "epa_executescheme"));
        new DynPermissionConfigService().insertDynamicPermission(preset);
        return preset.getPermissionId();
    }

    /** The form with these custom parameters (name, value, ...), opened. */
    static FormView open(String formId, IFormPlugin plugin, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // The parameters are read as key/value pairs. An odd count indexes past the end, and a key
        // that is not a String fails the cast.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        FormView view = FormView.create(p, null, plugin);
        view.open();
        return view;
    }
}
