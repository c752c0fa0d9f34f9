/*
 * Backs a dialog where the user edits the scores and levels of a set of evaluated objects and
 * sends them back to the form that opened it. When the page is created, it reads the activity and
 * object ids it was given and finds the assess form, either on the activity or through its execute
 * scheme. It then puts the precision, rounding mode, score bounds and a two-way level map into the
 * page cache, sets up the score and level fields, and fills the entry grid in one batch. Later
 * score edits use the same cache to round the value, check its range and, when mapping is on,
 * derive the level. On confirm, the rows are checked before the operation and sent to the parent
 * as JSON after it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * 修改评估结果 - 插件
 *
 */
public final class EvalModifyEvalResultFormPlugin extends HRDataBaseEdit implements
	BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {

	/**
	 * Key of the entry grid that the loading, the confirm check and the result collection all
	 * share.
	 */
	private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();

		// Only the "comfirm" key is handled, spelled as the form defines it; other operations pass
		// through unchanged.
		switch (source.getOperateKey()) {
			case "comfirm":
				checkAssessObjectForSave(args);
				break;
			default:
				break;
		}
	}

	/**
	 * Cancels the confirm when the grid has no rows, with a tip, or when the activity permission
	 * check on the view returns false.
	 */
	private void checkAssessObjectForSave(BeforeDoOperationEventArgs args) {

		DynamicObjectCollection assessObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);

		if (CollectionUtils.isEmpty(assessObject)) {

			getView().showTipNotification(ResManager.loadKDString("没有可保存的数据，请添加数据。",
				"EvalModifyEvalResultFormPlugin_0", "opmc-epa-formplugin", new Object[0]));
			args.setCancel(true);
		}

		// 活动校验
		boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
		// The permission check runs even after an empty-grid cancel, so the user can see both
		// messages.
		if (!actPerm) {
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {

		super.afterDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		switch (source.getOperateKey()) {
			case "comfirm":
				// Runs only after a confirm that was not cancelled in beforeDoOperation.
				collectAndReturnEvalResult();
				break;
			default:
				break;
		}

	}

	/**
	 * Builds one JSON object per row with evalObjId, score, level and reason. The level field
	 * holds a level pk, and getLevel2PageCache with true turns it back into the level seq cached
	 * by setLevel2PageCache. For example, pk 123 cached as "levelID123" -> "2" is sent as level
	 * "2".
	 */
	private void collectAndReturnEvalResult() {

		DynamicObjectCollection assessObjectColl = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
		JSONArray resultArray = new JSONArray();
		// A null or empty grid still sends "[]", so the parent always receives a JSON array.
		if (assessObjectColl != null && !assessObjectColl.isEmpty()) {

			for (DynamicObject entry : assessObjectColl) {
				JSONObject item = new JSONObject();
				item.put("evalObjId", entry.getLong("evalobj.id"));
				item.put("score", entry.getBigDecimal("scorefield"));
				item.put("level", getLevel2PageCache(entry.getString("levelfield"), Boolean.TRUE));
				item.put("reason", entry.get("reason"));
				resultArray.add(item);
			}

			this.getView().returnDataToParent(resultArray.toJSONString());
		} else {
			this.getView().returnDataToParent(resultArray.toJSONString());
		}
	
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IPageCache pageCache = this.getView().getPageCache();
		String propertyName = e.getProperty().getName();
		// Only the first change is read; its row index tells which row to write back to.
		ChangeData changeData = e.getChangeSet()[0];

		if ("scorefield".equals(propertyName)) {
			BigDecimal score = (BigDecimal) changeData.getNewValue();

			// A cleared score skips rounding, the range check and level mapping.
			if (null == score) {
				return;
			}
			// 自动改写
			String numaccuracy = pageCache.get("numaccuracy");
			String scaletype = pageCache.get("scaletype");
			// Scaletype "10" rounds up, "20" rounds down and anything else rounds half-up. With
			// precision 1, 85.21 becomes 85.3, 85.2 and 85.2 in those three cases.
			if (StringUtils.isNotEmpty(numaccuracy)) {
				score = score.setScale(Integer.parseInt(numaccuracy),
						StringUtils.equals(scaletype, "10")
								? BigDecimal.ROUND_UP
								: StringUtils.equals(scaletype, "20") ? BigDecimal.ROUND_DOWN
										: BigDecimal.ROUND_HALF_UP);
			}

			// 分数区间
			boolean validateFlage = valiateScoreByScoreRange(score, changeData);
			// An out-of-range score stays in the field as typed; an error is shown and no level or
			// rounded score is written.
			if (!validateFlage) {
				return;
			}

			String levalMust = pageCache.get("levelMust");
			String isMappinng = pageCache.get("isMappinng");
			// The level is derived only when the form maps scores to levels and the level field is
			// required. "levelMust" is "1" unless setScoreAndLevelStyle found no result level set.
			// requireLevelPk is given the value as changed, before rounding.
			if ("1".equals(isMappinng) && HRStringUtils.equals(levalMust, "1")) {
				AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
				String levelPk = ASSESS_FORM_DOMAIN_SERVICE
						.requireLevelPk(Long.parseLong(pageCache.get("assessFormId")),
								(BigDecimal) e.getChangeSet()[0].getNewValue());
				this.getView().getModel().setValue("levelfield", levelPk, changeData.getRowIndex());
			}
			// 保留最终精度
			this.getView().getModel().setValue("scorefield", score, changeData.getRowIndex());

		}

	}

	/**
	 * Both bounds are read from the page cache as strings and are inclusive, and a missing bound
	 * counts as 0. With min "0" and max "100", 100 passes, while 100.5 fails and the message shows
	 * "0~100". A null score always fails.
	 */
	private boolean valiateScoreByScoreRange(BigDecimal score, ChangeData changeData) {
		IPageCache pageCache = this.getView().getPageCache();
		String maxscore = pageCache.get("maxscore");
		BigDecimal maxscoreBig = org.apache.commons.lang3.StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO
				: new BigDecimal(maxscore);
		String minscore = pageCache.get("minscore");
		BigDecimal minscoreBig = org.apache.commons.lang3.StringUtils.isEmpty(minscore) ? BigDecimal.ZERO
				: new BigDecimal(minscore);

		if ((null != score && (score.compareTo(minscoreBig) >= 0 && score.compareTo(maxscoreBig) <= 0))) {
			return Boolean.TRUE;
		}

		// Trailing zeros are stripped, so a cached "100.00" is shown as "100".
		getView().showErrorNotification(ResManager.loadKDString(
				"“绩效评估得分”已超出评估表评分限制范围：{0}~{1}。", "EvalModifyEvalResultFormPlugin_8", "opmc-epa-formplugin",
				minscoreBig.stripTrailingZeros().toPlainString(),
				maxscoreBig.stripTrailingZeros().toPlainString()));

		return Boolean.FALSE;

	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}

	/**
	 * With no "activity" parameter nothing is loaded: no cache, no field setup and no rows.
	 */
	@Override
	public void afterCreateNewData(EventObject evt) {

		super.afterCreateNewData(evt);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Long activityId = (Long) parameter.getCustomParam("activity");
		if (Objects.isNull(activityId)) {
			return;
		}

		// activity ->executeSchemeId|assessform
		AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
		DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE.queryAssessFormByActivity(activityId);

		// With no activity record, the range is set to 0..0 and the grid stays empty.
		if (Objects.isNull(atcivityDy)) {
			setDefualtScoreRange();
			return;
		}
		// 活动上的评估表
		long assessFormId = atcivityDy.getLong("assessform.id");
		// 执行方案
		if (assessFormId == 0) {
			// An activity whose assess form id is 0 takes its form from its execute scheme.
			ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = new ExecuteSchemeEntityService();

			DynamicObject executeSchemeDy = EXECUTE_SCHEME_ENTITY
					.queryOne(atcivityDy.get("executescheme_id"));
			assessFormId = executeSchemeDy.getLong("assessform_id");
		}

		// assessform
		AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = new AssessFormEntityService();
		DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);

		// With no assess form, the range is set to 0..0 and the grid stays empty.
		if (Objects.isNull(assessForm)) {
			setDefualtScoreRange();
			return;
		}

		// 映射等级标志
		isScoreMappingLeval(assessFormId);

		// builderEntryData reads the precision, rounding mode and level map from the cache, so the
		// caching and field setup must run before it.
		setScoreRange2PageCache(assessForm);

		// 样式
		setScoreAndLevelStyle(assessForm);

		// builder 数据
		builderEntryData();

	}

	/**
	 * Loads each object in the "evalObjectIds" parameter with its score and level. It rounds each
	 * score the same way propertyChanged does and turns the stored level seq into the level pk
	 * that the combo uses. All rows are added in one batch, and the grid is then refreshed.
	 */
	private void builderEntryData() {
		FormShowParameter parameter = this.getView().getFormShowParameter();

		List<Long> evalObjectIds = (List<Long>) parameter.getCustomParams().get("evalObjectIds");

		// 查询评估对象-分数
		ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
		DynamicObject[] evalObjDyArr = EVALUATION_OBJECT_DOMAIN_SERVICE
				.queryEvalObjWithScoreById(evalObjectIds);
		// An empty id list adds no rows.
		if (CollectionUtils.isEmpty(evalObjectIds)) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		// The fields are added in the same order as the values in each addRow array.
		TableValueSetter setter = new TableValueSetter(new String[0]);
		setter.addField("evalobj", new Object[0]);
		setter.addField("perffile", new Object[0]);
		setter.addField("group", new Object[0]);
		setter.addField("scorefield", new Object[0]);
		setter.addField("levelfield", new Object[0]);
		setter.addField("headsculpture", new Object[0]);

		IPageCache pageCache = this.getView().getPageCache();
		String numaccuracy = pageCache.get("numaccuracy");
		String scaletype = pageCache.get("scaletype");

		for (DynamicObject evalObj : evalObjDyArr) {
			// The stored level is a seq, looked up through "levelseq" keys. A seq that is not
			// cached has no pk, so the level cell is left without a value.
			String level = getLevel2PageCache(evalObj.getString(AssessScoreAbbrEnum.LOP.getCode()), Boolean.FALSE);
			BigDecimal score = evalObj.getBigDecimal(AssessScoreAbbrEnum.SOP.getCode());

			if (StringUtils.isNotEmpty(numaccuracy) && score != null) {
				score = score.setScale(Integer.parseInt(numaccuracy),
						StringUtils.equals(scaletype, "10")
								? BigDecimal.ROUND_UP
								: StringUtils.equals(scaletype, "20") ? BigDecimal.ROUND_DOWN
										: BigDecimal.ROUND_HALF_UP);
			}

			// The evalobj column holds the object's own id.
			setter.addRow(new Object[] {evalObj.getLong("id"), evalObj.getLong("perffilev.id"),
					evalObj.getLong("assgroup.id"), score, level,
					evalObj.get("employee.headsculpture")});
		}

		model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
		model.endInit();

		getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
	}

	/**
	 * The score is always required. The level is required and "levelMust" is "1" unless the form
	 * has no result level set. In that case the level column is hidden and made optional, and
	 * "levelMust" becomes "0", which turns off level derivation in propertyChanged.
	 */
	private void setScoreAndLevelStyle(DynamicObject assessForm) {
		DecimalEdit decimalEdit = this.getControl("scorefield");
		decimalEdit.setMustInput(true);

		IPageCache pageCache = this.getView().getPageCache();

		FieldEdit combofield = this.getControl("levelfield");
		combofield.setMustInput(true);
		pageCache.put("levelMust", "1");
		// 绩效结果等级
		DynamicObject sumperflevel = (DynamicObject) assessForm.getDynamicObject("sumperflevel");

		if (Objects.isNull(sumperflevel)) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"levelfield"});
			combofield.setMustInput(false);
			pageCache.put("levelMust", "0");
			return;
		}

		PerfLevelEntityService PERF_LEVEL_ENTITY = new PerfLevelEntityService();
		// The level set is loaded again by pk so that its entry rows are available.
		DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevel.getPkValue());

		// 生成等级下拉数据
		genaratePerfLevelSelect(sumPerfLevel);
	}

	/**
	 * Each level entry becomes a combo item whose id and value are its pk and whose caption is its
	 * levelname. An empty entry list leaves the combo unchanged and caches no level keys.
	 */
	private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
		DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");

		if (CollectionUtils.isEmpty(entryentity)) {
			return;
		}

		List<ComboItem> combos = new ArrayList<>(10);

		for (DynamicObject entry : entryentity) {
			ComboItem item = new ComboItem();
			item.setId(String.valueOf(entry.getPkValue()));
			item.setCaption(new LocaleString(entry.getString("levelname")));
			item.setValue(String.valueOf(entry.getPkValue()));
			combos.add(item);

			// 缓存数据
			setLevel2PageCache(entry);
		}

		ComboEdit comboEdit = this.getControl("levelfield");
		comboEdit.setComboItems(combos);
	}

	/**
	 * Caches two keys per level: "levelID"+pk -> seq and "levelseq"+seq -> pk. For example, pk 123
	 * with seq "2" gives "levelID123" -> "2" and "levelseq2" -> "123". If two entries share a seq,
	 * the later one overwrites the earlier.
	 */
	private void setLevel2PageCache(DynamicObject entry) {
		IPageCache pageCache = this.getView().getPageCache();
		pageCache.put(MessageFormat.format("{0}{1}", "levelID", String.valueOf(entry.getPkValue())),
				entry.getString("seq"));
		pageCache.put(MessageFormat.format("{0}{1}", "levelseq", entry.getString("seq")),
				String.valueOf(entry.getPkValue()));
	}

	@SuppressWarnings("unchecked")
	private String getLevel2PageCache(String level, boolean type) {
		IPageCache pageCache = this.getView().getPageCache();
		String levelData = pageCache
				.get(MessageFormat.format("{0}{1}", type ? "levelID" : "levelseq", level));
		return levelData;
	}

	/**
	 * Stores "1" or "0", which propertyChanged compares against "1".
	 */
	private void isScoreMappingLeval(Long assessFormId) {
		IPageCache pageCache = this.getView().getPageCache();

		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		boolean isMappinng = ASSESS_FORM_DOMAIN_SERVICE.isScoreMappingLeval(assessFormId);
		pageCache.put("isMappinng", isMappinng ? "1" : "0");
	}

	@SuppressWarnings("unchecked")
	private void setScoreRange2PageCache(DynamicObject assessForm) {

		IPageCache pageCache = this.getView().getPageCache();

		String numaccuracy = assessForm.getString("numaccuracy");
		pageCache.put("numaccuracy", numaccuracy);
		String scaletype = assessForm.getString("scaletype");
		pageCache.put("scaletype", scaletype);

		// 评估表-评分标准
		DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
		// 分数限制
		String evaSumLimit = assessForm.getString("evasumlimit");
		// 上限分
		String limitmaxscore = assessForm.getString("limitmaxscore");
		// 下限分
		String limitminscore = assessForm.getString("limitminscore");
		pageCache.put("evaSumLimit", evaSumLimit);

		if (HRStringUtils.isEmpty(evaSumLimit) && Objects.isNull(scoresystem)) {
			setDefualtScoreRange();
			return;
		}
		pageCache.put("assessFormId", assessForm.getPkValue().toString());
		// 评分标准界限内 / 指定界限 / 不限制
		if (HRStringUtils.isEmpty(evaSumLimit)
				|| HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
			pageCache.put("maxscore", scoresystem.getString("maxscore"));
			pageCache.put("minscore", scoresystem.getString("minscore"));
		} else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
			pageCache.put("maxscore", limitmaxscore);
			pageCache.put("minscore", limitminscore);
		} else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
			// 定死一个大范围
			pageCache.put("maxscore", "10000");
			// Unlimited forms still get a finite band of -10000 to 10000, because the range check
			// always compares against both bounds.
			pageCache.put("minscore", "-10000");
		} else {
			setDefualtScoreRange();
		}

		// Runs after the bounds are cached and before initScoreRange reads them back for the
		// labels.
		ObjEvaluationUtils.extPointSetScopeForInput(assessForm, this.getView());
		initScoreRange();
	}

	/**
	 * Shows the cached bounds in the "minlab" and "maxlab" labels; a missing bound is shown as 0.
	 */
	private void initScoreRange() {
		IPageCache pageCache = this.getView().getPageCache();
		BigDecimal minscore = pageCache.get("minscore") == null ? BigDecimal.ZERO
				: new BigDecimal(pageCache.get("minscore"));
		BigDecimal maxscore = pageCache.get("maxscore") == null ? BigDecimal.ZERO
				: new BigDecimal(pageCache.get("maxscore"));

		Label totalnumlap = this.getControl("minlab");
		totalnumlap.setText(setNull2Zero(minscore));
		Label sucessnumlab = this.getControl("maxlab");
		sucessnumlab.setText(setNull2Zero(maxscore));

	}

	/**
	 * Only formats the number: 100.00 strips to 1E+2, and toPlainString then gives "100".
	 */
	private String setNull2Zero(BigDecimal num) {
		return num.stripTrailingZeros().toPlainString();
	}

	/**
	 * With a 0..0 range, only a score of exactly 0 passes valiateScoreByScoreRange.
	 */
	private void setDefualtScoreRange() {

		this.getView().getPageCache().put("maxscore", "0");
		this.getView().getPageCache().put("minscore", "0");

	}

}
