// Stand-in for the performance base services' customer terminology (renamed business terms).
package kd.opmc.pbs.business.domain.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A customer may rename terms: rows of pbs_customterminology {term, customterm} rewrite texts. */
public class CustomTerminologyDomainService {
    /** The text with every configured term replaced by the customer's word for it. */
    public String getCusTerminology(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (DynamicObject row : BusinessDataServiceHelper.load("pbs_customterminology", "term,customterm", null, "id")) {
            String term = row.getString("term");
            String custom = row.getString("customterm");
            if (term != null && !term.isEmpty() && custom != null) {
                result = result.replace(term, custom);
            }
        }
        return result;
    }
}
