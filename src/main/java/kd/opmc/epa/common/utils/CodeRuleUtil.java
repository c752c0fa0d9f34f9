package kd.opmc.epa.common.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Numbers of new bills from the code rules of their entity.
 */
public class CodeRuleUtil {

    /**
     * The next number of the view's entity for the model's data entity, by its code rule.
     */
    public static String getNumber(IDataModel model, IFormView view) {
        return CodeRuleServiceHelper.getNumber(view.getEntityId(), model.getDataEntity(), null);
    }
}
