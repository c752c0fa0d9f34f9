/*
 * Sets up the monthly-performance area and the summary score and level labels of an
 * evaluation-object form view, using the view's model data entity and page cache as shared state.
 * mpAreaHandle decides whether the monthly container is shown, then fills in the rule tooltip, the
 * result label and the per-period sub-entry rows. setSopAndOle first calls cacheAllScoreAndLevel,
 * which writes score strings and level names into the page cache, and then copies them into
 * labels. Areas are then hidden according to isYearMp, the calibration flag and the summary
 * configuration applied by sumAreaConfig. Methods that parse "numAccuracy" and "scaleType" from
 * the page cache run only after ScoreAndLevelUtils.cacheScoreConfig has been called.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @Description 月度绩效信息域辅助类
 */
public class MpInfoHelper {

	/**
	 * 月度绩效区域id
	 */
	private static final long MP_AREA_INS_ID = 1960097310314606592L;

	/**
	 * Holds only static methods, so instances are never created.
	 */
	private MpInfoHelper() {
	}

	/**
	 * 处理月度绩效区域是否显示
	 * @param view
	 */
	public static void mpAreaHandle(IFormView view) {
		// If the view lists the monthly area among the areas it does not show, the container is
		// hidden and the method returns before any query runs.
		Set<Long> notShowAreaSet = ListUtils.getNotShowAreaSet(view);
		if (notShowAreaSet.contains(MP_AREA_INS_ID)) {
			view.setVisible(Boolean.FALSE, new String[]{"mpcontainer"});
			return;
		}

		String mpSopEndWay = view.getModel().getDataEntity().getString("mpsopendway");
		String mpSopGenWay = view.getModel().getDataEntity().getString("mpsopgenway");
		// 只有当【最终月绩效产生方式】为【汇总规则计算】且【月度绩效计算结果的终结方式】为【汇总】时才展示该区域
		ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
		// If either stored mode differs from the required one, the container is hidden before the
		// evaluation object is loaded, so later steps only run for the summary-rule case.
		if (!HRStringUtils.equals(MpSopEndWayEnum.END_SUMMARY.getCode(), mpSopEndWay)
				|| !HRStringUtils.equals(MpSopGenWayEnum.RULE_CALC.getCode(), mpSopGenWay)) {
			view.setVisible(Boolean.FALSE, new String[]{"mpcontainer"});
			return;
		}
		// The form's own "id" is used as the primary key of the evaluation object, so the rule is
		// read from stored data and not from unsaved form values.
		DynamicObject actEvalObj = actEvalObjManageApplicationService.queryByPkValue(view.getModel().getDataEntity().getLong("id"));
		// 先获取考核对象上的汇总规则，有则取考核对象上的汇总规则，否则获取考核活动上的汇总规则
		DynamicObject mpRule = actEvalObj.getDynamicObject("mprealrule") != null ? actEvalObj.getDynamicObject("mprealrule")
				: actEvalObj.getDynamicObject("activity").getDynamicObject("mprule");

		// With no rule on either the object or its activity, the container is hidden. If a rule
		// reference exists but queryMpRuleByPkValue returns null, the container's visibility is
		// left unchanged and nothing is filled in.
		if (mpRule != null) {
			DynamicObject mpRuleDyn = actEvalObjManageApplicationService
					.queryMpRuleByPkValue(mpRule.getPkValue());
			if (mpRuleDyn != null) {
				setAreaTips(view, mpRuleDyn);
				// 设置月度绩效结果
				long activityId = view.getModel().getDataEntity().getDynamicObject("activity").getLong("id");
				// Must run before setMpResult and initMpEntryEntity, because both pass the cached
				// "numAccuracy" to Integer.parseInt, which throws if the entry is absent.
				ScoreAndLevelUtils.cacheScoreConfig(view, activityId);
				setMpResult(view, activityId);
				// 子报表初始化
				initMpEntryEntity(view, mpRuleDyn);
			}
		} else {
			view.setVisible(Boolean.FALSE, new String[]{"mpcontainer"});

		}
	}

	/**
	 * 设置月度绩效汇总公式描述
	 * @param view
	 * @param mpRuleDyn
	 */
	private static void setAreaTips(IFormView view, DynamicObject mpRuleDyn) {
		// The tooltip is attached only when the rule has a formula text; otherwise the
		// "mpareaname" metadata is left as it was.
		String content = mpRuleDyn.getString("mpformula");
		if (!HRStringUtils.isEmpty(content)) {
			Map<String, Object> props = new HashMap<>(16);
			Tips tips = new Tips();
			tips.setTitle(new LocaleString(ResManager.loadKDString("汇总规则", "MpInfoHelper_0", "opmc-epa-formplugin", new Object[0])));
			tips.setTriggerType("hover");
			tips.setType("text");
			tips.setContent(new LocaleString(content));
			tips.setIconClassName("kdfont kdfont-gengduo2");
			tips.setPlace("right");
			props.put("tips", tips);
			view.updateControlMetadata("mpareaname", props);
		}
	}

	/**
	 * 设置月度绩效结果文本
	 * @param view
	 */
	private static void setMpResult(IFormView view, long activityId) {
		// Example: with numAccuracy 2 and a rounding type that rounds half up, an mpsop of 87.456
		// becomes "87.46". A null mpsop adds no score text.
		Integer numAccuracy = Integer.parseInt(view.getPageCache().get("numAccuracy"));
		String scaleType = view.getPageCache().get("scaleType");
		StringBuilder mpResult = new StringBuilder();
		BigDecimal mpSop = view.getModel().getDataEntity().getBigDecimal("mpsop");
		if (mpSop != null) {
			mpResult.append(mpSop.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString());
		}
		// mplop holds a level sequence key. It is replaced by the level name from the first level
		// table of the PERF_SUM node. For example, mplop "2" mapped to "A" gives "87.46 / A", or "
		// / A" when mpsop is null. If the key is unmapped, nothing is appended.
		String mpLop = view.getModel().getDataEntity().getString("mplop");
		List<DynamicObject> mpPerfLevels = ScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(
				NodeTabMapEnum.PERF_SUM.getNodeId(), activityId);
		if (CollectionUtils.isNotEmpty(mpPerfLevels)) {
			DynamicObject mpPerfLevel = mpPerfLevels.get(0);
			Map<String, String> levelMap = ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(mpPerfLevel, "seq", "levelname");
			if (levelMap != null) {
				mpLop = levelMap.get(mpLop);
				if (!HRStringUtils.isEmpty(mpLop)) {
					mpResult.append(" / ").append(mpLop);
				}
			}
		}
		setLabelText("mpresult", mpResult.toString(), view);
	}

	/**
	 * 初始化月度绩效子报表信息
	 * @param view
	 * @param mpRuleDyn
	 */
	private static void initMpEntryEntity(IFormView view, DynamicObject mpRuleDyn) {
		MpCalcItemEntityService mpCalcItemEntityService = new MpCalcItemEntityService();
		// The monthly records are queried by the evaluation object's id. When there are none, the
		// existing rows, the weight column and the data-changed state are all left untouched.
		DynamicObject[] mpRecords = mpCalcItemEntityService.queryMpResultByObjId(view.getModel().getDataEntity().getLong("id"));
		if (mpRecords != null && mpRecords.length > 0) {
			Integer numAccuracy = Integer.parseInt(view.getPageCache().get("numAccuracy"));
			String scaleType = view.getPageCache().get("scaleType");
			DynamicObjectCollection mpRuleEntrys = mpRuleDyn.getDynamicObjectCollection("entryentity");
			// 数据源期间与权重的映射
			Map<String, BigDecimal> timeTagWeightMap = mpRuleEntrys.stream().collect(
					Collectors.toMap(dy -> dy.getString("timetag"), dy -> dy.getBigDecimal("weight"), (v1, v2) -> v2));
			AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
			// Old rows are deleted and new ones created between beginInit and endInit.
			// setDataChanged(false) afterwards keeps this refill from marking the form as edited.
			model.beginInit();
			model.deleteEntryData("mpentryentity");
			// 赋值子报表
			TableValueSetter vs = new TableValueSetter();
			// The field order here must match the order of the values in each addRow array below.
			vs.addField("period");
			vs.addField("iscurrent");
			vs.addField("adminorgname");
			vs.addField("positiontext");
			vs.addField("score");
			vs.addField("weight");
			Map<Long, Map<String, String>> mpRecordLevelMap = getMpRecordLevelMap(mpRecords);
			for (DynamicObject recordDy : mpRecords) {
				boolean isCurrent = false;
				// A row is flagged as current when the record's period string equals the form's
				// assessperiod.
				if (HRStringUtils.equals(recordDy.getString("period"), view.getModel().getDataEntity().getString("assessperiod"))) {
					isCurrent = true;
				}
				StringBuilder score = new StringBuilder();
				BigDecimal sop = recordDy.getBigDecimal("sop");
				if (sop != null) {
					score.append(sop.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString());
				}
				String lop = recordDy.getString("lop");
				// Level names are looked up per record through that record's own level table id. A
				// record whose id is 0 was never added to the map, so it shows only its score.
				Map<String, String> levelMap = mpRecordLevelMap.get(recordDy.getLong("perfleve.id"));
				if (levelMap != null) {
					lop = levelMap.get(lop);
					if (!StringUtils.isEmpty(lop)) {
						// The score and level are joined with "|" here, unlike the " / " used for
						// the overall result. With accuracy 2, a sop of 90 and a lop mapped to "B"
						// give "90.00|B".
						score.append("|").append(lop);
					}
				}
				// Weights come from the rule entry whose timetag matches the record and are shown
				// as a percentage; for example 30 with accuracy 2 gives "30.00%". Records without
				// a matching timetag show "-".
				String weightStr = "-";
				BigDecimal weight = timeTagWeightMap.get(recordDy.getString("timetag"));
				if (weight != null) {
					weightStr = weight.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%";
				}
				vs.addRow(new Object[]{recordDy.get("period"),
						isCurrent,
						recordDy.get("perffilev.affiliateadminorg.name"),
						recordDy.get("perffilev.position.name"),
						score.toString(),
						weightStr});
			}
			model.batchCreateNewEntryRow("mpentryentity", vs);
			model.endInit();
			view.updateView("mpentryentity");
			view.getModel().setDataChanged(false);
			String mpMode = mpRuleDyn.getString("mpmode");
			// The weight column stays visible only in the custom-proportion mode; every other mode
			// hides it.
			if (!HRStringUtils.equals(MpModeEnum.CUSTOM_PROPORTION.getCode(), mpMode)) {
				view.setVisible(Boolean.FALSE, new String[]{"weight"});
			}

		}

	}

	/**
	 * 获取月度绩效记录绩效等级名称映射
	 * @param mpRecords
	 * @return
	 */
	private static Map<Long, Map<String, String>> getMpRecordLevelMap(DynamicObject[] mpRecords) {
		// Returns an empty map for null or empty input. Otherwise it gathers the non-zero level
		// ids, possibly with repeats, and resolves them with a single ScoreAndLevelUtils lookup.
		Map<Long, Map<String, String>> result = new HashMap<>(16);
		if (mpRecords != null && mpRecords.length > 0) {
			List<Long> perfLevelIds = new ArrayList<>(10);
			for (DynamicObject mpRecord : mpRecords) {
				if (mpRecord.getLong("perfleve.id") != 0) {
					perfLevelIds.add(mpRecord.getLong("perfleve.id"));
				}
			}
			result.putAll(ScoreAndLevelUtils.getPerfLevelEntryMapByPerfLevelIds(perfLevelIds, "seq", "levelname"));
		}
		return result;
	}

	/**
	 * 设置标签文本
	 *
	 * @param view
	 * @param assessFormDy
	 */
	public static void setSopAndOle(IFormView view, DynamicObject assessFormDy) {
		// Must run first, because every label value below is read back from page-cache keys that
		// this call writes.
		cacheAllScoreAndLevel(view);
		// 设置标签文本值
		String isContainEval = view.getPageCache().get("isContainEval");
		String bottomSop = view.getPageCache().get("sop");
		String bottomLop = view.getPageCache().get("lopName");
		String topSop = view.getPageCache().get("fSop");
		String topLop = view.getPageCache().get("fLopName");

		// The monthly labels always show the final score and level ("fSop", "fLopName"), whichever
		// branch is taken below.
		String topMpSop = view.getPageCache().get("fSop");
		String topMpLop = view.getPageCache().get("fLopName");
		DynamicObject activityDyn = view.getModel().getDataEntity().getDynamicObject("activity");
		boolean isYearMp = isYearMp(activityDyn);
		// 考核期间是否为当前期间
		boolean isCurPeriod = view.getModel().getDataEntity().getBoolean("iscurperiod");
		String mpGenWay = view.getModel().getDataEntity().getString("activity.mpgenway");
		// The top labels switch from the final score to the evaluation score only when all five
		// conditions hold, including an activity mpgenway of "1".
		if (isYearMp && isCurPeriod && HRStringUtils.equals(isContainEval, "true") &&
				!isFromCalibImportOrAdd(view) && "1".equals(mpGenWay)) {
			topSop = view.getPageCache().get("sop");
			topLop = view.getPageCache().get("lopName");
		}

		setLabelText("bottomsoplabel", bottomSop, view);
		setLabelText("bottomloplabel", bottomLop, view);
		setLabelText("topsoplabel", topSop, view);
		setLabelText("toploplabel", topLop, view);

		setLabelText("topmpsoplabel", topMpSop, view);
		setLabelText("topmploplabel", topMpLop, view);

		if (!isYearMp) {
			view.setVisible(Boolean.FALSE, new String[]{"topmpsumareaap"});
		}

		// For year-monthly activities, the top summary area is hidden when the period is not
		// current or the object came from calibration.
		if (isYearMp && (!isCurPeriod || isFromCalibImportOrAdd(view))) {
			view.setVisible(Boolean.FALSE, new String[]{"topsumareaap"});
		}

		if (HRStringUtils.equals(isContainEval, "true")) {
			sumAreaConfig(view, assessFormDy);
		} else {
			view.setVisible(Boolean.FALSE, new String[]{"bottomsopflex", "bottomlopflex"});
		}

		// A separator is hidden as soon as either its score or its level text is empty, so a lone
		// value is shown without it.
		if (HRStringUtils.isEmpty(topSop) || HRStringUtils.isEmpty(topLop)) {
			view.setVisible(Boolean.FALSE, new String[]{"oseline"});
		}

		if (HRStringUtils.isEmpty(topMpSop) || HRStringUtils.isEmpty(topMpLop)) {
			view.setVisible(Boolean.FALSE, new String[]{"mposeline"});
		}
	}

	/**
	 * Writes three score/level-name pairs to the page cache: "cfSop"/"cfLopName",
	 * "fSop"/"fLopName" and "sop"/"lopName". Scores drop trailing zeros (85.500 becomes "85.5"),
	 * and null scores or unknown level keys become "".
	 */
	private static void cacheAllScoreAndLevel(IFormView view) {
		// 获取考核活动ID查询绩效等级
		long activityId = view.getModel().getDataEntity().getDynamicObject("activity").getLong("id");

		Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelNameMap = ScoreAndLevelUtils.
				getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname");

		ScoreAndLevelUtils.cacheScoreConfig(view, activityId);

		// This is read after cacheScoreConfig has been called, and the same cached value is read
		// again later by setSopAndOle.
		String isContainEval = view.getPageCache().get("isContainEval");

		long actObjCFPerfLevelId = view.getModel().getDataEntity().getLong("cfloplevel.id");
		Map<String, String> cfLevelSeqNameMap = new HashMap<>(16);
		// A level table id of 0, or one that belongs to another activity, leaves the map empty, so
		// the level name resolves to "".
		if (actObjCFPerfLevelId != 0 && perfLevelIdLevelSeqLevelNameMap.containsKey(actObjCFPerfLevelId)) {
			cfLevelSeqNameMap = perfLevelIdLevelSeqLevelNameMap.get(actObjCFPerfLevelId);
		}
		BigDecimal cfSop = view.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.CFSOP.getCode());
		String cfLop = view.getModel().getDataEntity().getString(AssessScoreAbbrEnum.CFLOP.getCode());
		String cfLopName = (cfLevelSeqNameMap.get(cfLop) == null) ? "" : cfLevelSeqNameMap.get(cfLop);
		view.getPageCache().put("cfSop", cfSop == null ? "" : cfSop.stripTrailingZeros().toPlainString());
		view.getPageCache().put("cfLopName", cfLopName);

		long actObjPerfLevelId = view.getModel().getDataEntity().getLong("floplevel.id");
		Map<String, String> levelSeqNameMap = new HashMap<>(16);
		if (actObjPerfLevelId != 0 && perfLevelIdLevelSeqLevelNameMap.containsKey(actObjPerfLevelId)) {
			levelSeqNameMap = perfLevelIdLevelSeqLevelNameMap.get(actObjPerfLevelId);
		}
		BigDecimal fSop = view.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode());
		String fLop = view.getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());
		String fLopName = (levelSeqNameMap.get(fLop) == null) ? "" : levelSeqNameMap.get(fLop);
		view.getPageCache().put("fSop", fSop == null ? "" : fSop.stripTrailingZeros().toPlainString());
		view.getPageCache().put("fLopName", fLopName);

		// Without evaluation, "sop" and "lopName" are overwritten with "" so that values cached
		// earlier do not reach the bottom labels.
		if (HRStringUtils.equals(isContainEval, "true")) {
			List<DynamicObject> assessFormPerfLevelDyns = ScoreAndLevelUtils.
					getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), activityId);
			DynamicObject assessFormPerfLevelDyn = null;
			// 考核表上绩效等级表不为空
			if (CollectionUtils.isNotEmpty(assessFormPerfLevelDyns)) {
				view.getPageCache().put("evalSumperflevelIsNull", "false");
				assessFormPerfLevelDyn = assessFormPerfLevelDyns.get(0);
			}
			// When no level table exists for the evaluation node, the null reference is passed on
			// unchanged.
			Map<String, String> sopLevelSeqNameMap = ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(assessFormPerfLevelDyn, "seq", "levelname");
			BigDecimal sop = view.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode());
			String lop = view.getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());
			String lopName = (sopLevelSeqNameMap.get(lop) == null) ? "" : sopLevelSeqNameMap.get(lop);
			view.getPageCache().put("sop", sop == null ? "" : sop.stripTrailingZeros().toPlainString());
			view.getPageCache().put("lopName", lopName);
		} else {
			view.getPageCache().put("sop", "");
			view.getPageCache().put("lopName", "");
		}
	}

	/**
	 * Returns true only when the activity generates subordinate monthly results, needs the
	 * generation mode, and has a yearly result category.
	 */
	public static boolean isYearMp(DynamicObject activityDyn) {
		// 获取 是否生成下级月度绩效结果 、月度绩效结果时间类型是否为年、业绩绩效评估过程是否需要记录月度绩效结果生成方式
		boolean isYearMp = false;
		boolean isGeNextMpSop = activityDyn.getBoolean("isgenextmpsop");
		String mpSopCategory = activityDyn.getString("mpsopcategory");
		boolean isNeedMpGenWay = activityDyn.getBoolean("isneedmpgenway");
		if (isGeNextMpSop && isNeedMpGenWay && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())) {
			isYearMp = true;
		}
		return isYearMp;
	}

	/**
	 * Controls that the view does not contain are skipped silently, so callers may name labels
	 * that some layouts lack.
	 */
	private static void setLabelText(String label, String text, IFormView view) {
		Label activityNameLab = view.getControl(label);
		if (activityNameLab != null) {
			activityNameLab.setText(text);
		}
	}

	/**
	 * 上级月度绩效汇总区域
	 *
	 * @param view
	 */
	public static void topMpSumAreaApHandle(IFormView view) {
		// The area is hidden first and shown again only for year-monthly activities, so every
		// other case ends hidden.
		view.setVisible(Boolean.FALSE, new String[]{"topmpsumareaap"});
		DynamicObject activityDyn = view.getModel().getDataEntity().getDynamicObject("activity");
		boolean isYearMp = isYearMp(activityDyn);
		if (isYearMp) {
			view.setVisible(Boolean.TRUE, new String[]{"topmpsumareaap"});
		}
	}


	/**
	 * 是否来自标定导入或者标定新增
	 *
	 * @param view
	 * @return
	 */
	public static boolean isFromCalibImportOrAdd(IFormView view) {
		// Reads the stored "iscalibadd" flag from the current data entity.
		DynamicObject dataEntity = view.getModel().getDataEntity();
		return dataEntity.getBoolean("iscalibadd");
	}

	/**
	 * When a summary configuration is given and is not shown in the flow, three areas are hidden
	 * and the method returns before the field-based hiding below. Otherwise the ose and ole labels
	 * take the custom field name, falling back to the field's own name.
	 */
	public static void sumAreaConfig(IFormView view, DynamicObject assessFormDy) {
		boolean isExistOse = false;
		boolean isExistOle = false;
		if (assessFormDy != null) {
			ActEvalObjDetailApplicationService appService = new ActEvalObjDetailApplicationService();
			DynamicObject sumConf = appService.querySumConfInfoById(assessFormDy.getLong("sumconf"));
			boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
			if (!isShowInFlow) {
				// isShowInFlow is false here, so this call hides the listed areas.
				view.setVisible(isShowInFlow, new String[]{"sumareaflex", "topsumareaap", "topmpsumareaap"});
				return;
			}
			// 汇总区域名称
			String areacustname = sumConf.getString("areacustname");
			Label sumareanamelab = view.getControl("sumareanamelab");
			sumareanamelab.setText(areacustname);
			// 展示字段
			DynamicObjectCollection fieldInfos = sumConf.getDynamicObjectCollection("entryentity");
			for (DynamicObject fieldInfo : fieldInfos) {
				DynamicObject filed = fieldInfo.getDynamicObject("areafield");
				String filedKey = filed.getString("number");
				String fieldCustName = fieldInfo.getString("fieldcustname");
				String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
				if (HRStringUtils.equals("ose", filedKey)) {
					isExistOse = true;
					Label labelap = view.getControl("labelap");
					labelap.setText(fieldName);
					continue;
				}
				if (HRStringUtils.equals("ole", filedKey)) {
					isExistOle = true;
					Label labelap1 = view.getControl("labelap1");
					labelap1.setText(fieldName);

				}
			}
			// 设置说明
			String desc = sumConf.getString("description");
			if (HRStringUtils.isNotEmpty(desc)) {
				String content = ResManager.loadKDString("描述：{0}", "MpInfoHelper_1", "opmc-epa-formplugin", new Object[]{desc});
				Map<String, Object> props = new HashMap<>(16);
				Tips tips = new Tips();
				tips.setTitle(new LocaleString(areacustname));
				tips.setTriggerType("hover");
				tips.setType("text");
				tips.setContent(new LocaleString(content));
				tips.setIconClassName("kdfont kdfont-gengduo2");
				tips.setPlace("right");
				props.put("tips", tips);
				view.updateControlMetadata("sumareanamelab", props);
			}
			if (!isExistOse) {
				view.setVisible(Boolean.FALSE, new String[]{"bottomsopflex", "oseline", "topsoplabel", "mposeline", "topmpsoplabel"});
			}
			if (!isExistOle) {
				view.setVisible(Boolean.FALSE, new String[]{"bottomlopflex", "oseline", "toploplabel", "mposeline", "topmploplabel"});
			}
		}

		// The hidden-field set is applied even when assessFormDy is null, and it can hide labels
		// that the configuration loop above had kept.
		Set<String> showAreaNotShowFieldSet = ListUtils.getShowAreaNotShowFieldSet(view, 5L);
		if (showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ole")) {
			view.setVisible(Boolean.FALSE, new String[]{"bottomlopflex", "oseline", "toploplabel", "mposeline", "topmploplabel"});
		}
		if (showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ose")) {
			view.setVisible(Boolean.FALSE, new String[]{"bottomsopflex", "oseline", "topsoplabel", "mposeline", "topmpsoplabel"});
		}
		if (assessFormDy != null) {
			// The separator labels are hidden only when both ose and ole end up hidden, whether
			// through the configuration or through the hidden-field set.
			boolean oseHidden = !isExistOse ||
					(showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ose"));
			boolean oleHidden = !isExistOle ||
					(showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ole"));
			if (oseHidden && oleHidden) {
				// 隐藏区域分隔线
				view.setVisible(Boolean.FALSE, new String[]{"labelap3", "labelap4"});
			}
		}
	}

}
