package kd.opmc.epa.business.domain.interview.entity;

public class EndInterResultBo {
}
