// Stand-in for the HR layer's licence check: no licence can be had here, so it always refuses and cancels the open.
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class HRCertCheckServiceHelper {

    /** Refuses the form named by the show parameter: the open is cancelled with the licence message. */
    public static void check(FormShowParameter parameter, PreOpenFormEventArgs e) {
        e.setCancel(true);
        e.setCancelMessage("No valid licence for form " + parameter.getFormId() + "; it cannot be opened.");
    }
}
