/*
 * Fills a form's performance-level statistics bar and keeps it up to date while level values
 * change. initLevelStat looks up the level items of the assess form's rule and writes each level's
 * caption, head count and percentage into labels whose keys are a prefix plus the level value. It
 * also records the rule id, the total and each count in the page cache. refreshLevelStat later
 * moves one person between levels using those cached counts, and setLevelStatPer recomputes a
 * percentage from the cached total. So initLevelStat must run before either of them on the same
 * view.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;

/**
 * <p>描述: 绩效等级统计工具类</p>
 */
public class LevelStatUtils {

    private static final Log LOGGER = LogFactory.getLog(LevelStatUtils.class);
    /**
     * Key of the container whose child controls are the per-level flex panels that
     * initLevelStatFlex hides or leaves visible.
     */
    public static final String LEVELAP = "levelap";
    public static final String LEVELSTATLABPRE = "levelstatlab_";
    public static final String LEVELSTATNUMLABPRE = "levelstatnumlab_";
    public static final String LEVELSTATFLEXPRE = "levelstatflex_";
    public static final String LEVELPERLABPRE = "levelperlab_";

    /*初始化 绩效等级栏*/
    public static void initLevelStatFlex(IFormView view, Long taskId) {
        // Returns the flex keys of the levels the rule defines, or an empty list when the form is
        // not showing levels.
        List<String> showedLevelStatFlexList = initLevelStat(view, taskId, null);

        // 设置其他flex不可见
        Container levelap = (Container) view.getControl(LEVELAP);
        List <Control> levelapItems = levelap.getItems();
        List <String> allLevelStatFlexList = new ArrayList<>(8);

        for (Control levelapItem : levelapItems) {
            allLevelStatFlexList.add(levelapItem.getKey());
        }
        // What remains are the children of levelap with no matching level, such as the slots past
        // the rule's last level; all of them when the list is empty.
        allLevelStatFlexList.removeAll(showedLevelStatFlexList);

        if (allLevelStatFlexList.size() > 0) {
            view.setVisible(Boolean.FALSE, allLevelStatFlexList.toArray(new String[0]));
        }
    }

    /*
     * 初始化 绩效等级栏
     * */
    public static List<String> initLevelStat(IFormView view, Long taskId, Map<String, Integer> levelStatMap) {
        // Collects "levelstatflex_" plus each level value the rule returns, so the caller knows
        // which panels to keep.
        List<String> showedLevelStatFlexList = new ArrayList<>(8);
        boolean isShowLevel = (boolean) view.getFormShowParameter().getCustomParam("isShowLevel"); // 是否显示绩效等级栏
        ActEvalObjOverallApplicationService actEvalObjOverallApplicationService = new ActEvalObjOverallApplicationService();

        if(!isShowLevel){
            return showedLevelStatFlexList;
        }

        // 统计数据初始化
        if (levelStatMap == null) {
            levelStatMap = new HashMap<>();
        } else {
            Integer total = levelStatMap.get("total");
            if(total == null){
                // A missing total becomes 1 rather than 0, so counts turn into percentages of one
                // person instead of a zero total.
                total = 1;
            }
            view.getPageCache().put(LEVELSTATNUMLABPRE + "total", String.valueOf(total)); // 总人数
        }

        Long sumperflevel = 0L; // 绩效等级规则视图主键id
        // 查询绩效等级规则
        if (taskId == null) { // 任务id为 null，取页面缓存中的绩效等级规则
            sumperflevel = Long.valueOf(view.getPageCache().get("sumperflevel"));
        } else { // 否则取对应任务的表单的绩效等级规则
            DynamicObject assessForm = actEvalObjOverallApplicationService.queryAssessFormByTaskId(taskId);
            DynamicObject sumperflevelObj = assessForm.getDynamicObject("sumperflevel");
            if (sumperflevelObj != null) {
                sumperflevel = sumperflevelObj.getLong("id");
            }
            // Cached even when it is 0 (no rule on the form), so later calls without a task id
            // also show no levels.
            view.getPageCache().put("sumperflevel", String.valueOf(sumperflevel));
        }

        if (sumperflevel.longValue() != 0l) {
            List<ComboItem> levelItems = actEvalObjOverallApplicationService.queryPerfLevelItemByRule(sumperflevel);

            // 设置绩效等级
            for (ComboItem levelItem : levelItems) {
                String levelSeq = levelItem.getValue();
                LocaleString levelName = levelItem.getCaption();
                showedLevelStatFlexList.add(LEVELSTATFLEXPRE + levelSeq);
                Label levelStatLab = (Label) view.getControl(LEVELSTATLABPRE + levelSeq);

                // A level with no caption label on the form is still listed as shown, but gets no
                // count, percentage or cache entry.
                if (levelStatLab != null) {
                    levelStatLab.setText(levelName.getLocaleValue());

                    Label levelStatNumLab = (Label) view.getControl(LEVELSTATNUMLABPRE + levelSeq);
                    Integer levelStatNum = levelStatMap.get(levelSeq);
                    if (levelStatNum == null) {
                        levelStatNum = 0;
                    }
                    String levelStatNumStr = String.valueOf(levelStatNum);
                    levelStatNumLab.setText(levelStatNumStr); // 级别人数

                    // Runs before the count is cached; the percentage depends only on the count
                    // passed in and the cached total.
                    setLevelStatPer(view, levelStatNumStr, levelSeq);

                    view.getPageCache().put(LEVELSTATNUMLABPRE + levelSeq, levelStatNumStr); // 级别人数
                }
            }
        }
        return showedLevelStatFlexList;
    }

    /**
     * 设置绩效等级的比率
     * @param view
     * @param levelNum
     * @param levelSeq
     */
    public static void setLevelStatPer(IFormView view, String levelNum, String levelSeq) {
        // Total comes from initLevelStat's cache; empty or "0" gives "0%" and avoids a division by
        // zero.
        String total = view.getPageCache().get(LEVELSTATNUMLABPRE + "total"); // 总人数
        String levelStatPerStr = "0%";
        if (HRStringUtils.isNotEmpty(levelNum) && HRStringUtils.isNotEmpty(total) && !"0".equals(total)) { // 计算比率
            DecimalFormat decimalFormat = new DecimalFormat("##.#");
            BigDecimal levelStatNumBig = new BigDecimal(levelNum);
            BigDecimal levelStatTotalBig = new BigDecimal(total);
            // Count times 100 divided by total, rounded half-up to one decimal: 3 of 8 gives 37.5;
            // 1 of 3 gives 33.3.
            BigDecimal levelStatPer = levelStatNumBig.multiply(new BigDecimal("100")).divide(levelStatTotalBig, 1, BigDecimal.ROUND_HALF_UP);
            // The "##.#" pattern drops a zero fraction, so 2 of 4 (50.0) shows "50%" while 37.5
            // stays "37.5%".
            levelStatPerStr = decimalFormat.format(levelStatPer) + "%";
        }

        // 设置比率
        Label levelPerLab = (Label) view.getControl(LEVELPERLABPRE + levelSeq);
        if (levelPerLab != null) {
            levelPerLab.setText(levelStatPerStr);
        }
    }

    /**
     * 刷新绩效等级栏
     * @param view
     * @param newValue
     * @param oldValue
     */
    public static void refreshLevelStat(IFormView view, String newValue, String oldValue) {
        // 减去老的绩效等级的人数
        if (!HRStringUtils.isEmpty(oldValue)) {
            // Reads the cached count, not the label, so the cache is what initLevelStat or an
            // earlier refresh left.
            String oldLevelNum = view.getPageCache().get(LEVELSTATNUMLABPRE + oldValue);
            if (!HRStringUtils.isEmpty(oldLevelNum)) {
                int oldLevelNumInt = Integer.parseInt(oldLevelNum) - 1;
                // Clamped at 0 so moving off an uncounted level never shows a negative count.
                if(oldLevelNumInt < 0){
                    oldLevelNumInt = 0;
                }
                String oldLevelNumStr = String.valueOf(oldLevelNumInt);
                Label oldLevelStatLab = (Label) view.getControl(LEVELSTATNUMLABPRE + oldValue);
                // The decreased count is cached and its percentage reset only when the count label
                // exists.
                if (oldLevelStatLab != null) {
                    oldLevelStatLab.setText(oldLevelNumStr);
                    view.getPageCache().put(LEVELSTATNUMLABPRE + oldValue, oldLevelNumStr); // 级别人数
                    setLevelStatPer(view, oldLevelNumStr, oldValue);
                }
            }
        }
        // 加上新的绩效等级的人数
        if (!HRStringUtils.isEmpty(newValue)) {
            String newLevelNum = view.getPageCache().get(LEVELSTATNUMLABPRE + newValue);
            // A level never cached starts from 0, so its first assignment shows 1.
            if (HRStringUtils.isEmpty(newLevelNum)) {
                newLevelNum = "0";
            }

            int newLevelNumInt = Integer.parseInt(newLevelNum) + 1;
            String newLevelNumStr = String.valueOf(newLevelNumInt);
            Label newLevelStatLab = (Label) view.getControl(LEVELSTATNUMLABPRE + newValue);
            if (newLevelStatLab != null) {
                newLevelStatLab.setText(newLevelNumStr);
            }

            // 更新缓存中绩效等级的人数
            view.getPageCache().put(LEVELSTATNUMLABPRE + newValue, newLevelNumStr); // 级别人数

            // 设置比率
            setLevelStatPer(view, newLevelNumStr, newValue);
        }
    }
}
