package kd.opmc.epa.common.constants;

/**
 * Constants of the evaluation object scope pages. The plug-ins implement it to use its names unqualified; they name none of
 * its members yet, so it holds none.
 */
public interface ObjectScopeConstants {
}
