package kd.opmc.epa.business.external.pss.impl;

public class PSSTodoMsgService {
}
