package kd.opmc.epa.business.domain.indicator.imp.entity;

public class Result {
}
