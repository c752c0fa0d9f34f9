package kd.opmc.epa.business.domain.indicator.service;

public class IndicatorObjDomainService {
}
