package kd.opmc.epa.formplugin.web.activity;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Opens forms as the stand-in host does (the calls ./run makes) for the activity tests. */
final class Host {

    /** A page that opened a dialog; keeps what came back. */
    static final class Opener extends AbstractFormPlugin {
        Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            this.returned = e.getReturnData();
        }
    }

    private Host() {
    }

    /** Empties the store, seeds the JSON texts in order and sets the current user. */
    static void seed(long userId, String... json) {
        Store.reset();
        for (String j : json) {
            Store.seed(j);
        }
        RequestContext.set(userId, 0L);
    }

    /** A form of that id (its row pk loaded in EDIT when pk is given) under parent, opened. */
    static FormView open(String formId, FormView parent, Object pk, Map<String, Object> params, IFormPlugin... plugins) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        if (pk != null) {
            p.setPkId(pk);
            p.setStatus(OperationStatus.EDIT);
        }
        params.forEach(p::setCustomParam);
        FormView view = FormView.create(p, parent, plugins);
        view.open();
        return view;
    }

    /** A dialog opened by the opener's page with a close callback. */
    static FormView dialog(Opener opener, String formId, Map<String, Object> params, IFormPlugin plugin) {
        BaseShowParameter pp = new BaseShowParameter();
        pp.setFormId("epa_activity");
        FormView page = FormView.create(pp, null, opener);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        params.forEach(p::setCustomParam);
        p.setCloseCallBack(new CloseCallBack(opener, formId));
        FormView view = FormView.create(p, page, plugin);
        view.open();
        return view;
    }

    static boolean has(FormView view, String line) {
        return view.getRecords().contains(line);
    }
}
