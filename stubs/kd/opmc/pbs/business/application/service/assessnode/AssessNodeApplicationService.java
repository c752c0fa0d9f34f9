// Stand-in for the performance base services' assessment activity nodes.
package kd.opmc.pbs.business.application.service.assessnode;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The activity nodes a performance workflow is made of: rows of pbs_assessnode not disabled ("enable" "0"), by id. */
public class AssessNodeApplicationService {
    public DynamicObject[] queryActivityNode() {
        return Arrays.stream(BusinessDataServiceHelper.load("pbs_assessnode", "id,number,name", null, "id"))
                .filter(node -> !"0".equals(node.getString("enable"))).toArray(DynamicObject[]::new);
    }
}
