package kd.opmc.epa.business.domain.indicator.entityservice;

public class IndicatorGroupEntityService {
}
