package kd.opmc.epa.business.domain.interview.entityservice;

public class InterviewObjEntityService {
}
