// Stand-in for the platform's group of approval records of one process instance.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IApprovalRecordGroup {
    /** The records, each a row of the instance's "records" entry. */
    List<DynamicObject> getRecords();
}
