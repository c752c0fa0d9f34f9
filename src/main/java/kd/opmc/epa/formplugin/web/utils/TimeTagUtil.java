/*
 * Works out which time tags apply to the current date or to an assessment scheme; getCurTimeTag
 * builds tag names Y, H1-H2, Q1-Q4 or M1-M12. Tag records come from the time tag service by cycle
 * type. The scheme's starttimetag, endtimetag, startyear and endyear fields bound the range.
 * getTimeTagRange asks compareYearAndTimeTag whether to return every tag or only the span from
 * start tag to end tag, which may wrap past the last tag.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.pbs.business.application.service.timetag.TimeTagApplicationService;

/**
 * 获取当前时间维度
 */
public class TimeTagUtil {
    private TimeTagUtil() {}

    /**
     *
     * @param id 周期id
     * @param name 周期名称
     * @return 时间维度
     */
    public static DynamicObject getCurTimeTag(Long id, String name) {
        if (HRObjectUtils.isEmpty(id)) {
            //考核周期id不能为空
            return null;
        }
        //当前月份
        int month = HRDateTimeUtils.getMonth(new Date());
        StringBuilder sb = new StringBuilder();
        if ("Y".equals(name)) {
            sb.append('Y');
        } else if ("H".equals(name)) {
            sb.append('H').append((month - 1) / 6 + 1);
        } else if ("Q".equals(name)) {
            sb.append('Q').append((month - 1) / 3 + 1);
        } else {
            sb.append('M').append(month);
        }
        final TimeTagApplicationService timeTagService = new TimeTagApplicationService();
        return timeTagService.queryListByCycleTypeNName(id, sb.toString());
    }

    /**
     * 通过考核方案获取指定年份下的时间标签
     * @param curYear 年份
     * @param schemeId 考核方案id
     * @return 时间标签
     */
    public static List<Long> getTimeTagRangeByYear(int curYear,Long schemeId) {
        //存放时间标签list
        List<Long> res = new ArrayList<>(10);
        //处理时间标签
        final AssessSchemeApplicationService assessSchemeService = new AssessSchemeApplicationService();
        //考核方案
        DynamicObject scheme = assessSchemeService.queryCycleInfoById(schemeId);
        //考核周期
        long cycleType = scheme.getDynamicObject("cycletype").getLong("id");
        //初始化Service
        final TimeTagApplicationService timeTagService = new TimeTagApplicationService();
        //通过周期id查找所有母资料时间标签
        final DynamicObject[] cycleTags = timeTagService.queryListByCycleType(cycleType);
        //母资料时间标签id对应list,注意此处取出来的是时间标签id,需要再根据id查询详细信息
        List<Long> allTagIds = Arrays.stream(cycleTags).map(tag -> tag.getLong("id")).sorted().collect(Collectors.toList());
        //开始年份
        Date startYear = scheme.getDate("startyear");
        //结束年份
        Date endYear = scheme.getDate("endyear");
        //开始时间标签id
        long startTag = scheme.getDynamicObject("starttimetag").getLong("id");
        //结束时间标签id
        long endTag = scheme.getDynamicObject("endtimetag").getLong("id");
        int startYearInt = HRDateTimeUtils.getYear(startYear);
        int endYearInt = 2199;
        if (endYear != null) {
            endYearInt = HRDateTimeUtils.getYear(endYear);
        }
        // These hold the positions of the scheme's start and end tags in the id-sorted list; each
        // stays -1 when its tag id is not in the list.
        int starIdx = -1;
        int endIdx = -1;
        for(int i = 0;i<allTagIds.size();i++){
            if(startTag==allTagIds.get(i)){
                starIdx = i;
            }
            if(endTag==allTagIds.get(i)){
                endIdx = i;
            }
        }
        // In the scheme's start year the loop jumps to the start tag; in its end year it stops
        // after the end tag; other years get every tag. Example: ids [10,11,12,13] with start tag
        // 11 and end tag 12, and both years equal to curYear, give [11,12]. A year in between
        // gives all four.
        for (int i = 0; i < allTagIds.size(); i++) {
            //判断此时是否是起始年，且时间标签是否是时间范围起始点
            if(i==0 && curYear == startYearInt){
                i = starIdx;
            }
            res.add(allTagIds.get(i));
            //时间终点
            if(curYear==endYearInt&&i==endIdx){
                break;
            }
        }
        return res;
    }

    /**
     * 获取时间维度子单据分录
     * @param schemeId 考核方案id
     * @param cycleType 考核周期id
     * @return 时间维度
     */
    public static List<DynamicObject> getTimeTagRange(Long schemeId,Long cycleType) {
        final TimeTagApplicationService timeTagService = new TimeTagApplicationService();
        final DynamicObject[] dys = timeTagService.queryListByCycleType(cycleType);
        final List<DynamicObject> list = Arrays.stream(dys).collect(Collectors.toList());
        final AssessSchemeApplicationService assessSchemeService = new AssessSchemeApplicationService();
        DynamicObject[] baseInfo = assessSchemeService.queryListBySchemeId(schemeId);
        //True-获取全部时间维度,否则获取开始时间到结束时间的时间维度
        boolean allTag = compareYearAndTimeTag(baseInfo[0]);
        if (allTag) {
            return list;
        }
        //获取时间范围对应的时间标签
        Long startTag = baseInfo[0].getDynamicObject("starttimetag").getLong("id");
        Long endTag = baseInfo[0].getDynamicObject("endtimetag").getLong("id");
        //Q4到Q1跨年情况自动补一个重复的集合，保证只有一次跨年
        final List<DynamicObject> doubleList = Stream.of(list, list).flatMap(Collection::stream).collect(Collectors.toList());
        final List<DynamicObject> resultList = new ArrayList<>(10);
        // ref turns true at the first occurrence of the start tag; if that id never appears,
        // resultList stays empty.
        boolean ref = false;
        for (DynamicObject obj : doubleList) {
            //判断是否到了开始时间标签
            if (startTag.equals(obj.getLong("id"))) {
                ref = true;
            }
            //如果到开始时间标签则开始加入list
            if (ref) {
                resultList.add(obj);
            }
            //如果到达结束时间标签则赶紧返回，不再加入了
            if (ref && endTag.equals(obj.getLong("id"))) {
                break;
            }
        }
        //结束标签是Q2,子单据存储结果是Q3,Q4,Q1,Q2,排序修正一下变成Q1,Q2,Q3,Q4
        resultList.sort(Comparator.comparing(obj -> obj.getString("number")));
        return resultList;
    }

    /**
     *
     * @param dy 考核方案
     * @return True-获取全部时间维度,否则获取开始时间到结束时间的时间维度
     */
    private static boolean compareYearAndTimeTag(DynamicObject dy) {
        Date startYear = dy.getDate("startyear");
        Date endYear = dy.getDate("endyear");
        // Both years come from formatting the dates as yyyy. A null end year becomes 2199, so a
        // start year of 2020 gives a yearDiff of 179, none of the three cases below can match, and
        // every tag is used.
        int startYearInt = Integer.parseInt(HRDateTimeUtils.format(startYear, "yyyy"));
        //年份的差值
        int endYearInt = endYear==null?2199:Integer.parseInt(HRDateTimeUtils.format(endYear, "yyyy"));
        int yearDiff = endYearInt - startYearInt;
        //判断时间标签是否是 企业周期 不用判断时间
        String tagNum = dy.getDynamicObject("starttimetag").getString("number");
        if ("101010_S".equals(tagNum)) {
            return true;
        }
        //开始标签的数字，例如Q1对应1
        String startTag = dy.getDynamicObject("starttimetag").getString("name").substring(1);
        //結束標籤
        String endTag = dy.getDynamicObject("endtimetag").getString("name").substring(1);
        // tagDiff is the start number minus the end number. Q1 to Q4 in one year gives -3 with
        // yearDiff 0 (b1). Q3 to Q2 of the next year gives 1 with yearDiff 1 (b2). The same tag in
        // one year gives 0 with yearDiff 0 (b3). These cases return false, so only the span is
        // kept; any other combination returns true.
        final int tagDiff = (startTag.isEmpty() ? 0 : Integer.parseInt(startTag)) - (endTag.isEmpty() ? 0 : Integer.parseInt(endTag));
        boolean b1 = tagDiff <0 && (yearDiff == 0);
        boolean b2 = tagDiff > 0 && (yearDiff== 1);
        boolean b3 = tagDiff == 0 && (yearDiff== 0);
        //满足任意一条就返回false;否则返回true
        return !b1 && !b2 && !b3;
    }

}
