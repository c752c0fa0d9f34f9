/*
 * Fetches an employee's assignment records with the requested properties as plain query rows. An
 * employee with several assignments yields several rows.
 */
package kd.opmc.epa.business.domain.interview.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 面谈表单领域服务
 */
public class InterviewFormDomainService {

    /**
     * 员工的任职经历（hrpi_assignment）上的司龄、工龄等字段
     */
    public DynamicObject[] getPersonlenByEmployeeId(Long employeeId, String selectProperties) {
        return new HRBaseServiceHelper("hrpi_assignment").queryOriginalArray(selectProperties,
                new QFilter[]{new QFilter("employee", "=", employeeId)});
    }
}
