/*
 * Limits an indicator selection list to enabled indicators in enabled libraries and, when the form
 * is opened with an instanceid parameter, hides the indicators that instance already references.
 */
package kd.opmc.epa.formplugin.web.indicator;

import java.util.Arrays;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;

public final class IndicatorF7ListPlugin extends HRDataBaseList {
	private final static Log LOG = LogFactory.getLog(IndicatorF7ListPlugin.class);

	/**
	 * 只显示启用状态和启用标志的数据，并排除已被引用的指标
	 *
	 * @param evt 设置过滤事件
	 */
	@Override
	public void setFilter(final SetFilterEvent evt) {
		super.setFilter(evt);
		evt.getQFilters().add(new QFilter("indicatorlib.enable", "=", "1"));
		evt.getQFilters().add(new QFilter("status", "=", "1"));

		// The cast expects instanceid to be passed as a Long; a value of another type throws
		// ClassCastException.
		final Long instanceId = (Long) this.getView().getFormShowParameter().getCustomParam("instanceid");
		if (instanceId != null  ) {
			IndicatorObjDomainService service = new IndicatorObjDomainService();
			final Long[] existIndIds = service.getIndctrRefs(instanceId);
			// A null or empty reference array adds no exclusion, so every enabled indicator stays
			// selectable.
			if (existIndIds != null && existIndIds.length > 0) {
				evt.getQFilters().add(new QFilter("id", "not in", Arrays.asList(existIndIds)));
			}
		}
	}

}
