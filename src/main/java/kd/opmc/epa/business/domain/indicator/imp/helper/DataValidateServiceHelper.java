package kd.opmc.epa.business.domain.indicator.imp.helper;

public class DataValidateServiceHelper {
}
