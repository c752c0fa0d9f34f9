package kd.opmc.epa.business.domain.interview.service;

public class InterviewFormDomainService {
}
