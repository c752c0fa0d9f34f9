/*
 * Builds numbered, per-language node names so a new node does not repeat a name already in the
 * template. A trailing "(number)" is first stripped from the source name. Existing names in the
 * same language with the same base are then scanned, and the new name takes one more than the
 * highest number found. checkNodeName reports whether a name is the default name itself or the
 * default followed by "(number)".
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChangeNodeNameUtils {

	   /**
	    * Matches an optional minus sign, digits and an optional decimal part, such as "12", "-3"
	    * or "1.5".
	    */
	   private static final Pattern IS_NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	    private static final String LEFT_BRACKET = "(";

	    private static final String RIGHT_BRACKET = ")";

	/**
	 * Both names must be non-null when unequal. For example, an initName of "Node" makes "Node"
	 * and "Node(2)" return true and "Node(x)" return false.
	 */
	public static boolean checkNodeName(String nodeName, String initName) {
		//节点名称和节点默认名称都相等，可以直接排除
		if (HRStringUtils.equals(nodeName, initName)) {
			return true;
		}
		// 如果当前文本已经是 initName(123) 的格式 不需要再次处理
		if (nodeName.startsWith(initName) && nodeName.endsWith(RIGHT_BRACKET)
				&& nodeName.contains(LEFT_BRACKET)
				&& IS_NUMBER.matcher(nodeName.substring(nodeName.lastIndexOf(LEFT_BRACKET) + 1, nodeName.length() - 1)).matches()) {
			return true;
		}
		return false;
	}

	/**
	 * 根据多语对应文本的编号去创建带序号的文本 1.如果已存在。则序号+1 2.如果不存在则按 type 决定是否追加序号
	 *
	 * @param nodeNames
	 *            当前模板已经存在的节点文本
	 * @param nodeNameMulti
	 *            原始的多语对应的文本(默认的节点文本或者自定义的节点文本)
	 * @param type
	 *            --类型前缀
	 * @return 带序号的新多语文本
	 */
	public static LocaleString changeNodeName(List<ILocaleString> nodeNames, ILocaleString nodeNameMulti, boolean type) {

		// A null source name yields null rather than an empty LocaleString.
		if (nodeNameMulti == null) {
			return null;
		}
		LocaleString newNodeName = new LocaleString();
		for (Map.Entry<String, String> nodeNameEntry : nodeNameMulti.entrySet()) {
			String key = nodeNameEntry.getKey();
			String nodeName = nodeNameEntry.getValue();

			// "Node(3)" is reduced to "Node", but a bare "(3)" is kept whole because its base
			// would be blank.
			if (nodeName.endsWith(RIGHT_BRACKET) && nodeName.contains(LEFT_BRACKET)
					&& IS_NUMBER.matcher(nodeName.substring(nodeName.lastIndexOf(LEFT_BRACKET) + 1, nodeName.length() - 1)).matches()) {
				String substring = nodeName.substring(0, nodeName.lastIndexOf(LEFT_BRACKET));
				nodeName = StringUtils.isBlank(substring) ? nodeName : substring;
			}

			// 如果想要这个最大值，需要List
			List<Integer> numbers = new ArrayList<>(16);
			// type 为 true 时不带序号的同名文本个数
			int plainCount = 0;

			for (Map<String, String> nameNamesItem : nodeNames) {
				// 多语Map,key为对应的语种 "GLang" 全部语种, value为对应语种的文本值
				if ("GLang".equals(key)) {
					continue;
				}
				if (nameNamesItem == null) {
					continue;
				}
				String name = nameNamesItem.get(key);
				// Existing names are compared only after the text from their last "(" onward is
				// cut off, so "Node(2)" and "Node(abc)" both match the base "Node".
				if (!HRStringUtils.equals(removeNum(name), nodeName)) {
					continue;
				}
				// 截取名称后的序号部分
				// The suffix is the part after the base, and its brackets are removed: "Node(4)"
				// gives "4", and a plain "Node" gives "", which counts as an unnumbered duplicate
				// when type is true.
				String seq = name.substring(nodeName.length());
				String replace = seq.replace(RIGHT_BRACKET, "").replace(LEFT_BRACKET, "");
				if (type && HRStringUtils.isEmpty(replace)) {
					plainCount++;
				}
				// Only suffixes that are numeric and closed by ")" add to the numbers used for the
				// maximum.
				if (name.endsWith(RIGHT_BRACKET) && IS_NUMBER.matcher(replace).matches()) {
					numbers.add(Integer.parseInt(replace));
				}
			}
			IntSummaryStatistics numberStats = numbers.stream().collect(Collectors.summarizingInt(x -> x));

			// When type is true and there is exactly one plain "Node" with no numbered names, the
			// result is "Node(1)". With no numbered names otherwise, type true keeps "Node" and
			// type false gives "Node(1)".
			if (type && 1 == plainCount && 0 == numbers.size()) {
				newNodeName.put(key, nodeName + LEFT_BRACKET + 1 + RIGHT_BRACKET);
			} else if (0 == numbers.size()) {
				if (type) {
					newNodeName.put(key, nodeName);
				} else {
					newNodeName.put(key, nodeName + LEFT_BRACKET + 1 + RIGHT_BRACKET);
				}
			} else {
				// 最大值加一 作为下一个编号
				Integer max = numberStats.getMax() + 1;
				newNodeName.put(key, nodeName + LEFT_BRACKET + max + RIGHT_BRACKET);
			}
		}
		return newNodeName;
	}

	/**
	 *
	 * 去除文本中最后一个(及其后的内容
	 * @param name 模板的文本
	 * @return 模板的文本，去除结尾的(数字)
	 */
	 private static String removeNum(String name) {
		    // A null name is returned as null; a name with no "(" is returned unchanged; otherwise
		    // everything from the last "(" is cut, so "A(b)" becomes "A".
		    if (name == null) {
		        return name;
		    }
		    int index = name.lastIndexOf("(");
		    if(-1==index){
		        return name;
		    }
		        return name.substring(0,name.lastIndexOf("("));

	    }
}
