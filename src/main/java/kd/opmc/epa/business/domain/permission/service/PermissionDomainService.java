/*
 * Returns the ids of an entity's records that a user may access under an org-permission result. A
 * single load call does the work, and an org filter is built only when the result limits the orgs.
 */
package kd.opmc.epa.business.domain.permission.service;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 数据权限领域服务：按用户的行政组织权限筛选可访问的基础资料
 */
public class PermissionDomainService {

    /**
     * 可访问的基础资料主键：有全部组织权限（或未做组织授权）时为全部；否则为适用组织（orgentryentity.orgbasedata）
     * 或创建组织（createorg）在授权组织内的资料
     */
    public Set<Long> getAccessibleIds(IFormView view, AuthorizedOrgResult authorizedOrgResult, String entityNumber) {
        // A null result or all-org permission leaves filters null, so the load is not restricted.
        QFilter[] filters = null;
        if (authorizedOrgResult != null && !authorizedOrgResult.isHasAllOrgPerm()) {
            List<Long> orgIds = authorizedOrgResult.getHasPermOrgs();
            QFilter orgFilter = new QFilter("orgentryentity.orgbasedata", "in", orgIds);
            // A record qualifies when an applicable-org entry or its creating org is in the
            // granted list; the or is added to orgFilter before it goes into the array.
            orgFilter.or(new QFilter("createorg", "in", orgIds));
            filters = new QFilter[] {orgFilter};
        }
        return Arrays.stream(BusinessDataServiceHelper.load(entityNumber, "id", filters))
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
    }
}
