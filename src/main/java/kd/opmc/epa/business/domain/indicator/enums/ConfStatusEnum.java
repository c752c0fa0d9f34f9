package kd.opmc.epa.business.domain.indicator.enums;

public enum ConfStatusEnum {
}
