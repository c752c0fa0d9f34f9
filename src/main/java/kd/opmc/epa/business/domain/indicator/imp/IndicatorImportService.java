package kd.opmc.epa.business.domain.indicator.imp;

public class IndicatorImportService {
}
