// Stand-in for the platform's list column whose text the plug-ins fill in packageData.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
}
