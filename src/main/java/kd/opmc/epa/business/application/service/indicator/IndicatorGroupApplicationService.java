package kd.opmc.epa.business.application.service.indicator;

public class IndicatorGroupApplicationService {
}
