// Stand-in for the HR layer's employee-change coordination constants interface (no constant of it is named).
package kd.hr.hbp.common.constants.coordination;

public interface EmpChangeCoordinationConstants {
}
