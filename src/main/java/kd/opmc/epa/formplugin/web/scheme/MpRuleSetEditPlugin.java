/*
 * Backs the dialog that edits an assessment scheme's focus rule set: a weight mode, a deal rule, a
 * formula and a list of time-tag entries with weights. The working rule set lives as JSON under
 * the page-cache key "mprule". getRuleSetVO reads it, or rebuilds it from the model, and writes it
 * back, and every handler follows the pattern read, change, re-cache. afterBindData loads the rule
 * set from the cache, the "tempvo" parameter or the scheme, then fills the fields and shows only
 * the tags that the scheme's period config allows. Field changes and the add-tag button update the
 * entries, with custom tags drawn as embedded "epa_mpruleentry" forms, and OK checks the weights
 * before returning the rule set to the parent view.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;

/**
 * @Description 考核关注设置并弹出
 */
public final class MpRuleSetEditPlugin extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(MpRuleSetEditPlugin.class);
    /**
     * Holds the same key as ER_DEALRULE, so comparisons and model writes through either constant
     * hit the same field.
     */
    private static final String DEAL_RULE = "erdealrule";
    private static final String WEIGHTSET = "weightset";
    private static final String MP_FORMULA = "mpformula";
    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";
    /**
     * RADIO_1 to RADIO_3 are the control keys that initTips decorates with hover tips.
     */
    private static final String RADIO_1 = "textfield";
    private static final String RADIO_2 = "textfield1";
    private static final String RADIO_3 = "textfield2";
    /**
     * Property names that propertyChanged must not treat as time-tag checkboxes.
     */
    private static final List<String> RADIOS = Arrays.asList("dealrule", WEIGHTSET, MP_FORMULA, DEAL_RULE);

    public static final String BTNOK = "btnok";
    private static final String ER_DEALRULE = "erdealrule";
    private static final String ADDTAG = "addtag";
    /**
     * Maps a period-config cycle type number to a letter; afterBindData shows every built-in tag
     * containing that letter, so "Q" reveals Q1 to Q4, "H" reveals H1 and H2, and "Y" reveals only
     * Y.
     */
    private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder()
            .put("1010_S", "Y")
            .put("1020_S", "H")
            .put("1030_S", "Q")
            .put("1040_S", "M")
            .build();
    /**
     * Built-in tags in display order, 19 in all; a tag's position is its entry index (Q1 is 3),
     * and custom tags get indices from 19 upward. The lower-cased tag names the checkbox,
     * tag+"weight" its weight field, "labelap"+tag its label and tag+"flexpanelap" its panel.
     */
    private static final List<String> TIME_TAG_ALL = Arrays.asList("M1", "M2", "M3", "Q1", "M4", "M5", "M6",
            "Q2", "H1", "M7", "M8", "M9",
            "Q3", "M10", "M11", "M12", "Q4",
            "H2", "Y");

    /**
     * OK and add-tag are handled in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        this.addClickListeners(ADDTAG);
    }

    /**
     * Routes a field change to one of several branches, and each branch writes the changed rule
     * set back to the cache. All branches are skipped unless the weight mode parses to 1 or 2; a
     * non-numeric mode makes parseInt throw.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        String weightSetStr = (String) getModel().getValue(WEIGHTSET);
        if (HRStringUtils.isEmpty(weightSetStr)) {
            return;
        }
        // 仅处理权重设置为1或2的情况
        int wightSetVal = Integer.parseInt(weightSetStr);
        if (wightSetVal != 1 && wightSetVal != 2) {
            return;
        }
        switch (name) {
            case WEIGHTSET:
                // getRuleSetVO also re-caches and sorts the entries by index.
                MpRuleSetVO mpRuleSetVO = getRuleSetVO();
                mpRuleSetVO.setMpmode(wightSetVal);
                // 数据权重模式下显示表格列表
                boolean visible = (wightSetVal == 2);
                getView().setVisible(visible, "flexpanelap3");
                getView().setVisible(visible, "flexpanelap11");
                // Switching to mode 2 drops every custom entry and deletes its "custom"+index
                // panel. i-- keeps the loop on the element that slid into the removed slot.
                // Built-in weights are copied into their fields, with null shown as zero.
                if (wightSetVal == 2) {
                    List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
                    Container container = (Container) getView().getControl("flexpanelap5");
                    for (int i = 0; i < entryentities.size(); i++) {
                        MpRuleSetEntryVO vo = entryentities.get(i);
                        if (!TIME_TAG_ALL.contains(vo.getTimetag())) {
                            int index = vo.getIndex();
                            container.deleteControls("custom" + index);
                            entryentities.remove(i);
                            i--;
                            continue;
                        }
                        BigDecimal weight = vo.getWeight() != null ? vo.getWeight() : BigDecimal.ZERO;
                        getModel().setValue(vo.getTimetag().toLowerCase(Locale.ROOT) + "weight", weight);
                    }
                }
                // The cache must be written before drawMiddleAreas, because that method reads the
                // rule set back from the cache.
                getView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
                drawMiddleAreas();
                refleshFurmula();
                getView().updateView("flexpanelap11");
                getView().updateView("flexpanelap3");
                getView().updateView("flexpanelap5");
                break;
            default:
                break;
        }
        // 不自带权重标签的处理
        if (!RADIOS.contains(name) && !name.contains("weight")) {
            boolean visible = (Boolean) getModel().getValue(name);
            String key = name + "weight";
            getModel().setValue(key, 0);
            getView().setVisible(visible, key);
            getView().setVisible(visible, "labelap" + name);
            getView().updateView(key);
            MpRuleSetVO mpRuleSetVO = getRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
            if (!visible) {
                // Unchecking removes only the first entry whose tag matches, ignoring case.
                for (int i = 0; i < entryentities.size(); i++) {
                    MpRuleSetEntryVO vo = entryentities.get(i);
                    // 不可见的id时侯删除
                    if (HRStringUtils.equalsIgnoreCase(name, vo.getTimetag())) {
                        entryentities.remove(i);
                        break;
                    }
                }
            } else {
                // Checking appends an upper-case entry, e.g. "Q1" with index 3 and the weight just
                // reset to 0. It goes at the end and is moved into index order on the next
                // getRuleSetVO.
                MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
                vo.setTimetag(name.toUpperCase(Locale.ROOT));
                vo.setIndex(TIME_TAG_ALL.indexOf(name.toUpperCase(Locale.ROOT)));
                vo.setWeight(getModel().getDataEntity().getBigDecimal(key));
                entryentities.add(vo);
            }
            getView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
            refleshFurmula();
        }
        // A weight field maps back to its tag by stripping the trailing "weight" ("m3weight" gives
        // "m3", which matches "M3" ignoring case). The new value is taken from the first change
        // row.
        if (name.contains("weight") && name.endsWith("weight")) {
            MpRuleSetVO mpRuleSetVO = getRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
            String key = name.substring(0, name.lastIndexOf("weight"));
            entryentities.forEach(vo -> {
                if (HRStringUtils.equalsIgnoreCase(vo.getTimetag(), key)) {
                    vo.setWeight((BigDecimal) (e.getChangeSet()[0].getNewValue()));
                }
            });
            getView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
            refleshFurmula();
        }
        if (DEAL_RULE.equals(name)) {
            MpRuleSetVO mpRuleSetVO = getRuleSetVO();
            // An unset deal rule is stored as 1.
            String erdealrule = getModel().getValue(ER_DEALRULE) == null ? "1" : (String) getModel().getValue(ER_DEALRULE);
            mpRuleSetVO.setErdealrule(Integer.parseInt(erdealrule));
            getView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
        }
        if (MP_FORMULA.equals(name)) {
            refleshFurmula();
        }
    }

    /**
     * Rewrites the formula field from the cached rule set's save form. It runs after every entry
     * change so the shown formula follows the entries.
     */
    private void refleshFurmula() {
        MpRuleSetVO mpRuleSetVO = getRuleSetVO();
        getModel().setValue(MP_FORMULA, mpRuleSetVO.getMpformulaForSave());
        getView().updateView(MP_FORMULA);
        getView().updateView("flexpanelap2");
    }

    /**
     * Loads the rule set, normalises the mode to 1 or 2, pushes the values into the model, then
     * sets tag visibility and caches both the rule set and the highest custom-tag number.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        MpRuleSetVO mpRuleSetVO = getMpRuleSetVOFromScheme();
        // 模式不为1或2时默认为1
        if (mpRuleSetVO.getMpmode() != 1 && mpRuleSetVO.getMpmode() != 2) {
            mpRuleSetVO.setMpmode(1);
        }
        // Always true after the normalisation above.
        if (mpRuleSetVO.getMpmode() == 1 || mpRuleSetVO.getMpmode() == 2) {
            getModel().setValue(WEIGHTSET, mpRuleSetVO.getMpmode());
            getModel().setValue(ER_DEALRULE, mpRuleSetVO.getErdealrule());
            getModel().setValue("mpformula", mpRuleSetVO.getMpformula());
            getModel().setValue(DEAL_RULE, mpRuleSetVO.getErdealrule());
            boolean visible = (Integer.parseInt((String) getModel().getValue(WEIGHTSET))) == 2;
            getView().setVisible(visible, "flexpanelap3");
            List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
            // A rule set built without a scheme has no entry list, so an empty one is supplied
            // before iterating.
            if (entryentities == null) {
                entryentities = new ArrayList<>(10);
                mpRuleSetVO.setEntryentities(entryentities);
            }
            // 后台list是所有可以显示的数据
            List<String> showTags = new ArrayList<>(10);
            List<String> visibleshowTags = new ArrayList<>(10);
            int index = 0;
            int otherIndex = 0;
            int maxindex = 0;
            // Built-in entries tick their checkbox, fill their weight and have their index reset
            // to their list position. Custom entries are numbered 19, 20, … in stored order.
            // maxindex keeps the largest numeric suffix after the localized custom-tag prefix, so
            // "自定义标签3" gives 3.
            for (MpRuleSetEntryVO vo : entryentities) {
                if (TIME_TAG_ALL.contains(vo.getTimetag())) {
                    getModel().setValue(vo.getTimetag().toLowerCase(Locale.ROOT), true);
                    getModel().setValue(vo.getTimetag().toLowerCase(Locale.ROOT) + "weight", vo.getWeight());
                    showTags.add(vo.getTimetag());
                    vo.setIndex(TIME_TAG_ALL.indexOf(vo.getTimetag()));
                    index++;
                    visibleshowTags.add(vo.getTimetag());
                } else {
                    String customName = ResManager.loadKDString("自定义标签{0}", "MpRuleSetEditPlugin_3", "opmc-epa-formplugin", "");
                    if (vo.getTimetag().contains(customName)) {
                        String indexNum = vo.getTimetag().replace(customName, "");
                        if (HRStringUtils.isNumeric(indexNum)) {
                            int indexInt = Integer.parseInt(indexNum);
                            maxindex = maxindex <= indexInt ? indexInt : maxindex;
                        }
                    }
                    vo.setIndex(TIME_TAG_ALL.size() + otherIndex);
                    otherIndex++;
                }

            }
            // Each period-config row adds all built-in tags that contain its mapped letter.
            DynamicObjectCollection periodconfentity = getPeriodDynamicObjects();
            for (DynamicObject entryentity : periodconfentity) {
                String tag = entryentity.getString(PCYCLETYPE_NUMBER);
                String timeTag = TAG_MAP.get(tag);
                if (timeTag == null) {
                    continue;
                }
                showTags.addAll(TIME_TAG_ALL.stream().filter(v -> v.contains(timeTag)).collect(Collectors.toList()));
            }
            for (String timeTag : TIME_TAG_ALL) {
                getView().setVisible(showTags.contains(timeTag), timeTag.toLowerCase(Locale.ROOT) + "flexpanelap");
                getView().setVisible(visibleshowTags.contains(timeTag), timeTag.toLowerCase(Locale.ROOT) + "weight");
                getView().setVisible(visibleshowTags.contains(timeTag), "labelap" + timeTag.toLowerCase(Locale.ROOT));
            }
            getView().updateView(WEIGHTSET);
            getView().updateView("mpformula");
            getView().updateView(ER_DEALRULE);
            getView().updateView("flexpanelap3");
            getView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
            // click reads this to number the next custom tag.
            getView().getPageCache().put("maxindex", maxindex + "");
            boolean customvisible = (Integer.parseInt((String) getModel().getValue(WEIGHTSET))) == 2;
            getView().setVisible(customvisible, "flexpanelap11");
            getView().updateView("flexpanelap11");
            if (visibleshowTags.size() < 8) {
                Container flex = (Container) getView().getControl("flexpanelap2");
                flex.getCustomeStyles();
            }
            // Custom tags have no static controls, so their panels are added now.
            drawMiddleAreas();
            // 设置tips
            initTips();
        }
    }

    /**
     * 设置tips
     */
    private void initTips() {
        setTips(RADIO_1);
        setTips(RADIO_2);
        setTips(RADIO_3);
    }

    /**
     * 具体tips
     */
    private void setTips(String key) {
        // Asks the activity service for the tip text of this key on "epa_mpruleset" and sets a
        // right-placed hover tip only when the text is not blank.
        DynamicObject dy = this.getModel().getDataEntity();
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        String tipContent = service.getTips("epa_mpruleset", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            // 鼠标悬浮时显示
            tips.setTriggerType("hover");
            tips.setPlace("right");
            props.put("tips", tips);
            getView().updateControlMetadata(key, props);
        }
    }

    /**
     * Returns the scheme's period-config rows. When the parent view is an "epa_scheme" form, its
     * live rows are used so unsaved edits count; otherwise the scheme is queried by the "scheme"
     * parameter, which defaults to 0 when not a Long. A missing scheme gives an empty collection.
     */
    private DynamicObjectCollection getPeriodDynamicObjects() {
        Long schemeId = 0L;
        if (getView().getFormShowParameter().getCustomParam("scheme") instanceof Long) {
            schemeId = (Long) getView().getFormShowParameter().getCustomParam("scheme");
        }
        DynamicObject schemeDyn = null;
        DynamicObjectCollection periodconfentity = new DynamicObjectCollection();
        if ("epa_scheme".equals(getView().getParentView().getModel().getDataEntityType().getName())) {
            schemeDyn = getView().getParentView().getModel().getDataEntity();
            periodconfentity = getView().getParentView().getModel().getEntryEntity("periodconfentity");
        } else {
            schemeDyn = getSchemeDyn(schemeId);
            if (schemeDyn == null) {
                return periodconfentity;
            }
            periodconfentity = schemeDyn.getDynamicObjectCollection("periodconfentity");
        }
        // With no period rows, one row is built carrying the scheme's own cycle type, so the tag
        // set still follows the scheme.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", schemeDyn.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        return periodconfentity;
    }

    /**
     * Source order: page cache first, then the serialized "tempvo" parameter, returned as is, then
     * the scheme. The scheme comes from the parent view when no id is passed, else from a query.
     * Its saved rule, when present, wins over building one from the scheme's settings.
     */
    private MpRuleSetVO getMpRuleSetVOFromScheme() {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        // 页面有缓存
        if (!HRStringUtils.isEmpty(getView().getPageCache().get("mprule"))) {
            mpRuleSetVO = JSON.parseObject(getView().getPageCache().get("mprule"), MpRuleSetVO.class);
        } else {
            List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
            if (!HRStringUtils.isEmpty((String) getView().getFormShowParameter().getCustomParam("tempvo"))) {
                mpRuleSetVO = SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("tempvo"), MpRuleSetVO.class);
                return mpRuleSetVO;
            }
            // 方案视图能查到方案对象
            Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("scheme");
            DynamicObject schemeDyn = null;
            if (schemeId == null || schemeId == 0) {
                if ("epa_scheme".equals(getView().getParentView().getModel().getDataEntityType().getName())) {
                    schemeDyn = getView().getParentView().getModel().getDataEntity();
                }
            } else {
                schemeDyn = getSchemeDyn(schemeId);
            }
            if (schemeDyn != null) {
                // 如果视图没有关注设置地情况下，需要根据方案来
                if (schemeDyn.getDynamicObject("mprule") == null) {
                    MpRuleUtils.buildMpRuleFromScheme(mpRuleSetVO, entryentities, schemeDyn);
                } else {
                    // 如果存在关注设置地情况下，根据此关注设置
                    MpRuleUtils.buildVoByMpRule(schemeDyn.getDynamicObject("mprule"), mpRuleSetVO, entryentities);
                }
                mpRuleSetVO.setEntryentities(entryentities);
            }
        }
        return mpRuleSetVO;
    }

    /**
     * OK validates and returns the rule set; add-tag appends one custom entry and draws only its
     * panel.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equalsIgnoreCase(BTNOK, source.getKey())) {
            buildReturnVO();
        }
        if (HRStringUtils.equalsIgnoreCase(ADDTAG, source.getKey())) {
            MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
            MpRuleSetVO mpRuleSetVO = getRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
            List<MpRuleSetEntryVO> customList = entryentities.stream().filter(row -> !TIME_TAG_ALL.contains(row.getTimetag())).collect(Collectors.toList());
            int lastIndex = 0;
            String customname = null;
            // afterBindData always caches maxindex, so the next number is normally maxindex+1:
            // maxindex 2 gives tag number 3 and index 22. Without it, the number comes from the
            // last custom entry, which is the highest index after sorting; index 21 gives 21-19+1
            // = 3.
            if (getView().getPageCache().get("maxindex") != null) {
                lastIndex = Integer.parseInt(getView().getPageCache().get("maxindex")) + 1;
                customname = ResManager.loadKDString("自定义标签{0}", "MpRuleSetEditPlugin_3", "opmc-epa-formplugin", lastIndex);
            } else {
                if (customList.size() > 0) {
                    lastIndex = customList.get(customList.size() - 1).getIndex() - TIME_TAG_ALL.size() + 1;
                }
                customname = ResManager.loadKDString("自定义标签{0}", "MpRuleSetEditPlugin_3", "opmc-epa-formplugin", lastIndex);
            }
            vo.setTimetag(customname);
            vo.setWeight(new BigDecimal("0"));
            vo.setIndex(lastIndex + TIME_TAG_ALL.size());
            entryentities.add(vo);
            getView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
            // Caching the number just used makes repeated clicks count up without gaps.
            getView().getPageCache().put("maxindex", lastIndex + "");
            drawSingleMiddleAreas(vo);
        }
    }

    /**
     * The panel key "custom"+index matches the key propertyChanged deletes when mode 2 drops
     * custom tags.
     */
    private void drawSingleMiddleAreas(MpRuleSetEntryVO row) {
        FlexPanelAp areaShowAp = this.getShowAp("custom" + row.getIndex());
        Container container = (Container) getView().getControl("flexpanelap5");
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(areaShowAp.createControl());
        container.addControls(items);
        String formId = "epa_mpruleentry";
        this.showArea(areaShowAp, formId, row.getTimetag(), row.getIndex());
        this.getView().updateControlMetadata(areaShowAp.getKey(), areaShowAp.createControl());
    }

    /**
     * Adds one embedded panel per custom entry. It runs after binding, after a mode change and on
     * the refresh operation, because these panels are not part of the static layout.
     */
    private void drawMiddleAreas() {
        MpRuleSetVO mpRuleSetVO = getRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        for (MpRuleSetEntryVO row : entryentities) {
            if (!TIME_TAG_ALL.contains(row.getTimetag())) {
                FlexPanelAp areaShowAp = this.getShowAp("custom" + row.getIndex());
                Container container = (Container) getView().getControl("flexpanelap5");
                List<Map<String, Object>> items = new ArrayList<>();
                items.add(areaShowAp.createControl());
                container.addControls(items);
                String formId = "epa_mpruleentry";
                this.showArea(areaShowAp, formId, row.getTimetag(), row.getIndex());
                this.getView().updateControlMetadata(areaShowAp.getKey(), areaShowAp.createControl());
            }
        }
    }

    /**
     * Opens the entry form inside the panel, passing the tag text and index so the child form can
     * tell which entry it edits.
     */
    private void showArea(FlexPanelAp areaShowAp, String formId, String customname, int index) {
        String targetKey = areaShowAp.getKey();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("customname", customname);
        showParameter.setCustomParam("index", index);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * A column flex panel that grows to fill space, never shrinks and does not wrap.
     */
    private FlexPanelAp getShowAp(String key) {
        return new HRFlexPanelAp.Builder(key).setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(1).setShrink(0).build();
    }

    /**
     * valideVOWeight returns true for an invalid rule set, in which case the dialog stays open
     * with an error; otherwise the rule set goes to the parent and the dialog closes.
     */
    private void buildReturnVO() {
        MpRuleSetVO mpRuleSetVO = getRuleSetVO();
        if (valideVOWeight(mpRuleSetVO)) {
            getView().showErrorNotification(ResManager.loadKDString("权重之和须=100", "MpRuleSetEditPlugin_0", "opmc-epa-formplugin"));
            return;
        }
        getView().returnDataToParent(mpRuleSetVO);
        getView().close();
    }

    /**
     * Only mode 2 is checked. Null weights are skipped, and compareTo ignores scale, so
     * 30+30+40.00 passes while 30+30 (60) fails.
     */
    private boolean valideVOWeight(MpRuleSetVO mpRuleSetVO) {
        boolean result = false;
        int mpmode = mpRuleSetVO.getMpmode();
        // 非1、2模式不校验
        if (mpmode != 1 && mpmode != 2) {
            return result;
        }
        // 人为打分模式没有权重属性
        if (mpmode == 1) {
            return result;
        }
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        BigDecimal total = new BigDecimal("0");
        BigDecimal validWeight = new BigDecimal("100");
        for (MpRuleSetEntryVO vo : entryentities) {
            if (vo.getWeight() == null) {
                continue;
            }
            total = total.add(vo.getWeight());
        }
        return validWeight.compareTo(total) != 0;
    }

    /**
     * Cache-first. Otherwise the rule set is rebuilt from the model, with an empty mode or deal
     * rule becoming 0. Mode 2 collects checked built-in tags with their weights, and other modes
     * derive entries from the period config. The entries are always sorted by index and re-cached,
     * so every caller sees index order.
     */
    private MpRuleSetVO getRuleSetVO() {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        // 页面有缓存
        if (!HRStringUtils.isEmpty(getView().getPageCache().get("mprule"))) {
            mpRuleSetVO = JSON.parseObject(getView().getPageCache().get("mprule"), MpRuleSetVO.class);
        } else {
            List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
            String weightSetVal = (String) getModel().getValue(WEIGHTSET);
            String erDealRuleVal = (String) getModel().getValue(DEAL_RULE);
            mpRuleSetVO.setMpmode(HRStringUtils.isEmpty(weightSetVal) ? 0 : Integer.parseInt(weightSetVal));
            mpRuleSetVO.setErdealrule(HRStringUtils.isEmpty(erDealRuleVal) ? 0 : Integer.parseInt(erDealRuleVal));
            if (mpRuleSetVO.getMpmode() == 2) {
                for (String tag : TIME_TAG_ALL) {
                    MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
                    if ((Boolean) getModel().getValue(tag.toLowerCase(Locale.ROOT))) {
                        vo.setTimetag(tag);
                        vo.setIndex(TIME_TAG_ALL.indexOf(tag));
                        entryentities.add(vo);
                        if (getModel().getValue(tag.toLowerCase(Locale.ROOT) + "weight") != null) {
                            vo.setWeight((BigDecimal) getModel().getValue(tag.toLowerCase(Locale.ROOT) + "weight"));
                        }
                    }
                }
            } else {
                // 根据方案的
                MpRuleUtils.buildEntryVO(entryentities, getPeriodDynamicObjects());
            }
            Collections.sort(entryentities, (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));
            mpRuleSetVO.setEntryentities(entryentities);
        }
        Collections.sort(mpRuleSetVO.getEntryentities(), (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));
        getView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
        return mpRuleSetVO;
    }

    /**
     * The refresh operation redraws the custom panels, since they exist only as runtime-added
     * controls.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equalsIgnoreCase(operateKey, "refresh")) {
            drawMiddleAreas();
        }
    }

    /**
     * Loads only the fields needed here: the saved rule with its entries, the cycle type and the
     * period-config rows.
     */
    private DynamicObject getSchemeDyn(Long schemeId) {
        AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
        return ASSESS_SCHEME_APPLICATION_SERVICE.queryOne(
                "mprule,mprule.entryentity,cycletype,cycletype.number,"
                        + "periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name",
                schemeId);
    }
}
