// Stand-in for the HR layer's base constants interface (the project names no constant of it).
package kd.hr.hbp.common.constants;

public interface HRBaseConstants {
}
