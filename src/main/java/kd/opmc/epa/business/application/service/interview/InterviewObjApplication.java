package kd.opmc.epa.business.application.service.interview;

public class InterviewObjApplication {
}
