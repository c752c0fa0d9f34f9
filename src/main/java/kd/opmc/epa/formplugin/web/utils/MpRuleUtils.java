/*
 * Turns a merit-rule record or an assess scheme's period configuration into a rule value object
 * plus a list of entry objects. Each period configuration's cycle-type number maps to a letter
 * (year, half, quarter or month). Every time tag containing that letter is kept, and the union is
 * emitted once per tag in the fixed calendar order of TIME_TAG_ALL. All methods append to the
 * caller's entry list and do not clear it.
 */
package kd.opmc.epa.formplugin.web.utils;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

public class MpRuleUtils {
    /**
     * Unknown cycle-type numbers have no entry here and add no time tags.
     */
    private static final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder().put("1010_S", "Y").put("1020_S", "H").put("1030_S", "Q").put("1040_S", "M").build();
    /**
     * Calendar order used for output: each month, then its quarter after every third month, halves
     * after Q2 and Q4, and the year last.
     */
    private static final List<String> TIME_TAG_ALL = Arrays.asList(("M1,M2,M3,Q1,M4,M5,M6,Q2,H1,M7,M8,M9,Q3,M10,M11,M12,Q4,H2,Y").split(","));
    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";

    public static void buildVoByMpRule(DynamicObject mprule, MpRuleSetVO mpRuleSetVO, List<MpRuleSetEntryVO> entryentities) {
        if (mprule == null) {
            return;
        }
        mpRuleSetVO.setMpmode(mprule.getInt("mpmode"));
        // A stored erdealrule of 0 is treated as 1, the same value the scheme-based builders fix.
        mpRuleSetVO.setErdealrule(mprule.getInt("erdealrule") == 0 ? 1 : mprule.getInt("erdealrule"));
        mpRuleSetVO.setMpformula(mprule.getString("mpformula"));

        // Entries keep the stored time tag, weight and calc item as they are, in stored order;
        // they are not checked against TIME_TAG_ALL.
        DynamicObjectCollection entryEntity = mprule.getDynamicObjectCollection("entryentity");
        for (DynamicObject dyn : entryEntity) {
            MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
            vo.setTimetag(dyn.getString("timetag"));
            vo.setWeight(dyn.getBigDecimal("weight"));
            vo.setCalcitem(dyn.getDynamicObject("calcitem"));
            entryentities.add(vo);
        }
    }

    public static void buildMpRuleFromScheme(MpRuleSetVO mpRuleSetVO, List<MpRuleSetEntryVO> entryentities, DynamicObject schemeDyn) {
        mpRuleSetVO.setMpmode(1);
        mpRuleSetVO.setErdealrule(1);

        DynamicObjectCollection periodconfentity = schemeDyn.getDynamicObjectCollection("periodconfentity");
        // With no period rows, one row is built from the scheme's cycle type in a separate
        // collection, so a scheme always yields tags for its own cycle.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
            DynamicObject periodconf = assessSchemeApplicationService.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", schemeDyn.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        buildEntryVO(entryentities, periodconfentity);
    }

    /**
     * Same as the overload above but reads from a form data model, using getValue for the cycle
     * type instead of get.
     */
    public static void buildMpRuleFromScheme(MpRuleSetVO mpRuleSetVO, List<MpRuleSetEntryVO> entryentities, AbstractFormDataModel schemeDyn) {
        mpRuleSetVO.setMpmode(1);
        mpRuleSetVO.setErdealrule(1);

        DynamicObjectCollection periodconfentity = schemeDyn.getEntityEntity("periodconfentity");
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
            DynamicObject periodconf = assessSchemeApplicationService.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", schemeDyn.getValue("cycletype"));
            periodconfentity.add(periodconf);
        }
        buildEntryVO(entryentities, periodconfentity);
    }

    public static void buildEntryVO(List<MpRuleSetEntryVO> entryentities, DynamicObjectCollection periodconfentity) {

        List<String> existCycle = new ArrayList<>(10);
        for (DynamicObject entryentity : periodconfentity) {
            // Reads the number of the referenced cycle type, which TAG_MAP maps to one letter.
            String tag = entryentity.getString(PCYCLETYPE_NUMBER);
            String timeTag = TAG_MAP.get(tag);
            if (!StringUtils.isEmpty(timeTag)) {
                // Matches by substring: "Q" picks Q1 to Q4, "H" picks H1 and H2, "M" all twelve
                // months, "Y" only Y. Two rows of the same type add duplicates, which the set
                // below removes.
                existCycle.addAll(TIME_TAG_ALL.stream().filter(v -> v.contains(timeTag)).collect(Collectors.toList()));
            }
        }

        // 按时间标签顺序筛选出已存在的周期
        Set<String> set2 = new HashSet<>(existCycle);
        List<String> intersection = new ArrayList<>();
        // Walks the fixed list rather than the set so output follows calendar order: quarter and
        // year rows give Q1, Q2, Q3, Q4, Y.
        for (String timeTag : TIME_TAG_ALL) {
            if (set2.contains(timeTag)) {
                intersection.add(timeTag);
            }
        }
        for (String timeTag : intersection) {
            // Only the time tag is set; weight and calc item stay unset for the caller to fill.
            MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
            vo.setTimetag(timeTag);
            entryentities.add(vo);
        }
    }
}
