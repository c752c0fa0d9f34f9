// Stand-in for the performance base services' customer parameters of the performance apps.
package kd.opmc.pbs.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Parameters are rows of pbs_perfparamconfig {number, value}; a parameter with no row reads as
 * "" (off). Switches are on with the value "1".
 */
public class PerfParamConfigApplicationService {
    public String getPerfCustomerParamConfig(String number) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("pbs_perfparamconfig", "value",
                new QFilter[]{new QFilter("number", "=", number)});
        String value = row == null ? null : row.getString("value");
        return value == null ? "" : value;
    }

    /** Whether the performance summary node is offered (parameter EPA_ISOPENPERFSUM). */
    public boolean isOpenPerfSum() {
        return "1".equals(this.getPerfCustomerParamConfig("EPA_ISOPENPERFSUM"));
    }
}
