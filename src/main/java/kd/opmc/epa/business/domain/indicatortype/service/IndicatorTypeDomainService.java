package kd.opmc.epa.business.domain.indicatortype.service;

public class IndicatorTypeDomainService {
}
