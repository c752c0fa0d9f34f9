package kd.opmc.epa.formplugin.web.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * <p>描述:列表控件样式工具类</p>
 * Each call sends the list control "billlistap" a metadata update: "bc" is the back color, "s"."m"
 * the margins, and "grip" lets the user drag the columns.
 */
public class BosListUtil {

    private static final String BILL_LIST_AP = "billlistap";

    /**
     * 列表两侧的间距
     */
    private static final String LIST_MARGIN = "12px";

    private BosListUtil() {
    }

    /**
     * 设置列表背景色，列表有数据和无数据时背景色一致
     */
    public static void setListBgColor(IFormView view, String color) {
        Map<String, Object> props = new HashMap<>(16);
        props.put("bc", color);
        view.updateControlMetadata(BILL_LIST_AP, props);
    }

    /**
     * 设置列表网格间距
     */
    public static void setGripMargin(IFormView view) {
        view.updateControlMetadata(BILL_LIST_AP, getMarginProps());
    }

    /**
     * 设置列表可以拖动及网格间距
     */
    public static void setGripAndMargin(IFormView view) {
        Map<String, Object> props = getMarginProps();
        props.put("grip", Boolean.TRUE);
        view.updateControlMetadata(BILL_LIST_AP, props);
    }

    private static Map<String, Object> getMarginProps() {
        Map<String, Object> margin = new HashMap<>(16);
        margin.put("l", LIST_MARGIN);
        margin.put("r", LIST_MARGIN);
        Map<String, Object> style = new HashMap<>(16);
        style.put("m", margin);
        Map<String, Object> props = new HashMap<>(16);
        props.put("s", style);
        return props;
    }
}
