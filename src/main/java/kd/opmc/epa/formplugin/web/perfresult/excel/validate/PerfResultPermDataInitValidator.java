/*
 * Checks imported performance-result rows against the current user's data permissions and writes a
 * row error when the user may not view the referenced performance file. Both permission lookups
 * run once before the loop. The first is a platform org-permission result used for the file's
 * pmdorg. The second is an HR admin-org result used for its affiliateadminorg. All referenced
 * performance files are also fetched in one batch by number and keyed by number. Each row is then
 * checked against the admin org first and the pmd org second, and it gets at most one error.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;

/**
 * 绩效结果 绩效考核数据行政权限校验
 */
public class PerfResultPermDataInitValidator extends AbstractValidateHandler {

    private static final String EPA_PERFRESULT = "epa_performanceresult";
    private static final String APPNO_EPA = "36";
    private static final String VIEW = "47150e89000000ac";
    private static final String PERFFILE = "perffile";
    private static final String NUMBER = "number";
    private static final String AFFILIATEADMINORG = "affiliateadminorg";
    private static final String KEY_AFFILIATEADMINORGID = "affiliateadminorg.id";
    private static final String KEY_PMD_ORG_ID = "pmdorg.id";
    private static final int VALIDATOR_NOT_HAS_PERM = 11;

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.REPLACE;
    }

    @Override
    public void validate(List<ImportBillData> billDatas, ImportLog importLog) {
        String appId = DataValidateServiceHelper.getBizAppId(EPA_PERFRESULT);
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), APPNO_EPA, appId, EPA_PERFRESULT, VIEW);
        // Collects the perffile numbers of all rows, dropping rows whose perffile object is empty,
        // so the service query below only receives numbers that rows actually reference.
        List<String> perfNumbers = billDatas.stream().map(data -> data.getData().
                getJSONObject(EPA_PERFRESULT).getJSONObject(PERFFILE))
                .filter(perf -> !ObjectUtils.isEmpty(perf))
                .map(perf -> perf.getString(NUMBER))
                .collect(Collectors.toList());
        PerfResultApplicationService service = new PerfResultApplicationService();
        DynamicObject[] perfList = service.getPerffileListByNumbers(perfNumbers);
        // Indexes the fetched files by number; if two records share a number, the merge function
        // keeps the later one, so the map never throws on duplicates.
        Map<String, DynamicObject> perfDyMap = Arrays.stream(perfList).collect(
                Collectors.toMap(dy -> dy.getString(NUMBER), Function.identity(), (v1, v2) -> v2));
        // Asks the HR permission service which admin orgs the user may view for this entity and
        // view permission, scoped to the affiliateadminorg field.
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
                new Object[]{RequestContext.get().getCurrUserId(), appId,
                        EPA_PERFRESULT, VIEW, AFFILIATEADMINORG});
        for (ImportBillData billData : billDatas) {
            JSONObject perfResult = billData.getData().getJSONObject(EPA_PERFRESULT);
            JSONObject perfFile = perfResult.getJSONObject(PERFFILE);
            // Rows without a perffile are not judged by this validator and pass through without an
            // error.
            if (ObjectUtils.isEmpty(perfFile)) {
                continue;
            }
            DynamicObject perfDy = perfDyMap.get(perfFile.getString(NUMBER));
            // A number with no matching file record is also skipped here, since there is no org to
            // check.
            if (ObjectUtils.isEmpty(perfDy)) {
                continue;
            }
            List<Long> hasPermOrgs = permResult.getHasPermOrgs();
            // Example: if the user lacks all-org access, the file's affiliateadminorg.id is 100
            // and 100 is not in hasPermOrgs, the row is logged with error code 11 over its start
            // and end indexes.
            if (!permResult.isHasAllOrgPerm() &&
                    !hasPermOrgs.contains(perfDy.getLong(KEY_AFFILIATEADMINORGID))) {
                kd.hr.impt.core.validate.helper.DataValidateServiceHelper.writeRowErrorLog(VALIDATOR_NOT_HAS_PERM,
                        importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        billData.getStartIndex());
                // The continue stops the pmdorg check from logging a second identical error for
                // the same row.
                continue;
            }
            // The second check applies the platform permission result to the file's pmdorg.id and
            // is reached only when the admin-org check passed.
            if (!result.hasAllOrgPerm() &&
                    !result.getHasPermOrgs().contains(perfDy.getLong(KEY_PMD_ORG_ID))) {
                kd.hr.impt.core.validate.helper.DataValidateServiceHelper.writeRowErrorLog(VALIDATOR_NOT_HAS_PERM,
                        importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        billData.getStartIndex());
            }
        }
    }

}
