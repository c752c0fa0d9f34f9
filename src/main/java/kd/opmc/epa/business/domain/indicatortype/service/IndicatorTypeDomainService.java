/*
 * Narrows the indicator type picker to the types required for the area instance passed in the
 * instanceid page parameter. Without that parameter, or when the instance has no requirements, the
 * picker is left unfiltered.
 */
package kd.opmc.epa.business.domain.indicatortype.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 指标类型领域服务
 */
public class IndicatorTypeDomainService {

    /** 区域实例的指标类型要求 */
    private static final String ENTITY_IND_REQ = "epa_genareaindreq";

    /**
     * 选择指标类型前：区域实例（页面参数 instanceid）设置了指标类型要求时，只能选要求中的指标类型
     */
    public void beforeIndicatorTypeSelected(BeforeF7SelectEvent evt, IFormView view) {
        Object instanceId = view.getFormShowParameter().getCustomParam("instanceid");
        if (instanceId == null) {
            return;
        }
        List<Long> typeIds = QueryServiceHelper.query(ENTITY_IND_REQ, "indicatortype",
                new QFilter[]{new QFilter("instanceid", "=", instanceId)}).stream()
                .map(row -> row.getLong("indicatortype")).filter(id -> id != 0L).distinct().collect(Collectors.toList());
        if (!typeIds.isEmpty()) {
            evt.addCustomQFilter(new QFilter("id", "in", typeIds));
        }
    }
}
