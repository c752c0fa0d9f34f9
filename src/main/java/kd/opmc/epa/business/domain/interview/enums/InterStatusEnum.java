package kd.opmc.epa.business.domain.interview.enums;

public enum InterStatusEnum {
}
