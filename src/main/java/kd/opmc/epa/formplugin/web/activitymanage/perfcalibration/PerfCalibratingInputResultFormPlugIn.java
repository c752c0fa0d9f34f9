/*
 * Lets a user enter calibrated scores and performance levels for a set of evaluation objects, then
 * write them back to those objects. When the form is created, the activity and object ids are read
 * from the show parameters. The page cache is then filled with the score range, a score-to-level
 * mapping flag and a two-way map between level ids and sequence numbers, and one entry row is
 * built per object. Editing a score checks the range and can fill in the level. On the "comfirm"
 * operation, rows are first validated, and afterwards the eligible objects and their
 * calibration-group results are saved and a result summary is shown on the parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupObjOCResultBo;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

// 保存事件 校验原始得分是否在有效范围内
public final class PerfCalibratingInputResultFormPlugIn extends HRDataBaseEdit
		implements BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {

	/**
	 * Used only in requireLevelPk, to log why a score could not be mapped to a level.
	 */
	private static final Log LOG = LogFactory.getLog(PerfCalibratingInputResultFormPlugIn.class);

	// 分录标识
	private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		switch (formOperate.getOperateKey()) {
		case "comfirm":
			// 校验分录不能为空
			checkAssessObjectForSave(args);
			break;
		}
	}

	/**
	 * 校验分录 判空
	 * 
	 * @param args
	 */
	private void checkAssessObjectForSave(BeforeDoOperationEventArgs args) {
		// Setting cancel for an empty entry does not return, so the permission and score checks
		// below still run after the tip is shown.
		DynamicObjectCollection assessObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
		if (CollectionUtils.isEmpty(assessObject)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("没有需要保存的数据，请添加数据", "PerfCalibratingInputResultFormPlugin_0",
							"opmc-epa-formplugin"));
			args.setCancel(true);
		}
		// 校验是否有活动详情编辑变更权限
		boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
		if (!actPerm) {
			args.setCancel(true);
			return;
		}
		boolean checkScore = this.checkScore(assessObject);
		if (!checkScore) {
			args.setCancel(true);
			return;
		}
	}

	/**
	 * Reads the range from the page cache, where a missing key counts as zero, and collects every
	 * out-of-range row so that one error lists them all. Rows with no score are skipped. Bounds
	 * are inclusive: with the default range -10000~10000, a score of 10000 passes and 10000.5
	 * fails, and the message shows the bounds as "-10000~10000".
	 */
	private boolean checkScore(DynamicObjectCollection assessObjectColl) {
		IPageCache pageCache = this.getView().getPageCache();
		String maxscore = pageCache.get("maxscore");
		BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);

		String minscore = pageCache.get("minscore");
		BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);

		List<String> objMsgList = new ArrayList<>();
		for (DynamicObject objEntry : assessObjectColl) {
			// 获取原始分
			BigDecimal score = objEntry.getBigDecimal("scorefield");
			if (null != score && (score.compareTo(minscoreBig) < 0 || score.compareTo(maxscoreBig) > 0)) {
				// 然后在获取员工姓名、工号等，提示信息
				String objMsg = ResManager.loadKDString("{0}（{1}）的“原始得分”已超出可评分范围：{2}~{3}。", "PerfCalibratingInputResultFormPlugin_2",
						"opmc-epa-formplugin", objEntry.getString("employee.name"),
						objEntry.getString("employee.empnumber"),
						minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString());
				objMsgList.add(objMsg);
			}
		}
		if (objMsgList.size() > 0) {
			// CRLF-joined so that each employee's message appears on its own line of the single
			// notification.
			String checkMsg = String.join("\r\n", objMsgList);
			this.getView().showErrorNotification(checkMsg);
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		switch (formOperate.getOperateKey()) {
		case "comfirm":
			// 保存全部事件
			saveAssessObjUptData(args);
			break;
		}
	}

	/**
	 * 保存事件
	 * 
	 * @param args
	 */
	private void saveAssessObjUptData(AfterDoOperationEventArgs args) {
		// 保存时会校验评估对象所在流程结点，不满足的对象不保存，
		// 所以需要区分成功数和总数，并根据校验的结果提示给页面使用者
		DynamicObjectCollection assessObjectColl = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
		List<String> failMessage = new ArrayList<>(16);
		int notSuitCount = this.dealPartEvalBackResultData(assessObjectColl, args, failMessage);
		if (notSuitCount == 0) {
			this.getView().getParentView().showSuccessNotification(
					ResManager.loadKDString("全部录入成功", "PerfCalibratingInputResultFormPlugin_4", "opmc-epa-formplugin"));
		} else {
			String title = MessageFormat.format(
					ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条", "PerfCalibratingInputResultFormPlugin_5", "opmc-epa-business"),
					assessObjectColl.size(), assessObjectColl.size() - notSuitCount, notSuitCount);
			Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
			this.getView().getParentView().showMessage(message.item1, message.item2, MessageTypes.Default);
		}
	}

	/**
	 * 处理评估反馈结果
	 *
	 * @param assessObjectColl
	 * @param args
	 * @param failMessage
	 *            失败原因
	 * @return 失败条数
	 */
	private int dealPartEvalBackResultData(DynamicObjectCollection assessObjectColl,
										   AfterDoOperationEventArgs args, List<String> failMessage) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The activity id must be a Long custom parameter; it selects the node whose score system
		// and summary level ids ("scoreSystem", "sumPerfLevel") are stamped onto every saved
		// object.
		Long activityId = (Long) parameter.getCustomParam("activity");
		// 查询活动结点
		DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
		Map<String, Long> scoreAndLevelMap = new PerfCalibrationDomainService().reqPerfSumScoreAndLevel(activityDy);
		// 评估对象
		List<Long> essessObjIdList = (List<Long>) assessObjectColl.stream()
				.map(assessObj -> assessObj.getLong("evalobj.id")).collect(Collectors.toList());
		// The selected field list must cover every property read or set in the loop below, because
		// the loaded objects are saved back as they are.
		Map<Long, DynamicObject> evalObjDyMap = new ActivityEvaluationObjectDomainService().queryEvalObjWithIdList(
				"id,activity.id,perforg.id,assessyear,assessperiod,ocsop,oclop,ocsopsource,"
						+ "ocsopscoresystem,ocsoplevel,fsop,flop,fsopsource,assessstaus,ressyncstatus,"
						+ "employee.name,employee.empnumber,assessnode.id,nodestatus,modifier,modifytime,perffile.sourcevid," +
						"perffilev,fsopscoresystem,floplevel", essessObjIdList);
		// 查询评估对象参与的绩效校准数据
		Map<Long, List<DynamicObject>> perfCaliDataMap = new PerfCalibrationDomainService()
				.queryTakePartInPerfCaliData(essessObjIdList);
		int allSize = assessObjectColl.size();
		// 总操作成功条数
		int successSize = allSize;
		// One timestamp and one user id are shared by every object saved in this batch.
		Date date = new Date();
		long userId = UserServiceHelper.getCurrentUserId();
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		for (int index = 0; index < allSize; index++) {
			DynamicObject entryDy = assessObjectColl.get(index);
			Long evalObjId = entryDy.getLong("evalobj.id");
			DynamicObject evalObj = evalObjDyMap.get(evalObjId);
			// A row is eligible only while its object is in the performance-calibration node, with
			// node status calibrating and assess status in hand; any other state yields the "no
			// longer in the calibrating list" message.
			if (evalObj.getLong("assessnode.id") == NodeTabMapEnum.PERF_CALIBRATION.getNodeId().longValue()
					&& HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.CALIBRATING.getStatus())
					&& HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus())) {
				// 判断评估对象的校准结果
				// 发起结果的状态需是校准中状态
				// 是否参与过校准
				// 没有参与过校准，就直接修改评估对象的相关绩效校准结果
				// 参与过校准
				// 存在参与过的校准组数据状态为20或30的，不予允许修改绩效结果
				boolean isCanInputReulst = this.isCanInputReulst(perfCaliDataMap, evalObjId);
				// Rejected when any calibration group containing the object has data status "20"
				// or "30".
				if (!isCanInputReulst) {
					// 如果已在校准组进行校准 则不允许进行修改。
					failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) : 已在校准组进行或完成校准，不支持对录入结果。", "PerfCalibratingInputResultFormPlugin_7",
							"opmc-epa-business"), evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")));
					successSize--;
					continue;
				} else {
					BigDecimal score = entryDy.getBigDecimal("scorefield");
					String levelId = entryDy.getString("levelfield");
					// levelfield holds the level primary key; the "levelID" cache lookup turns it
					// into the level's sequence number, so oclop and the final level store the
					// seq, not the key.
					String level = this.getLevel2PageCache(levelId, Boolean.TRUE);
					//原始分
					evalObj.set("ocsop", score);
					evalObj.set("oclop", level);
					evalObj.set("ocsopsource", "input");
					evalObj.set("ocsopscoresystem",scoreAndLevelMap.get("scoreSystem"));
					evalObj.set("ocsoplevel",scoreAndLevelMap.get("sumPerfLevel"));
					// 最终原始分
					evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
					evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
					evalObj.set("fsopsource", "csop");
					evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
					evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
					evalObj.set("perffilev", evalObj.get("perffilev"));
					evalObj.set("modifier", userId);
					evalObj.set("modifytime", date);
					// Only rows that passed both checks are collected; rejected objects are
					// neither saved nor pushed to calibration groups.
					dyColl.add(evalObj);
				}
			} else {
				failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) : 评估对象已不在校准中列表。", "PerfCalibratingInputResultFormPlugin_6",
						"opmc-epa-business"), evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")));
				successSize--;
			}
		}
		// 更新校准组中评估对象的校准结果数据
		updateCalibrationActData(dyColl);
		new ActivityEvaluationObjectDomainService().saveEvaluationObjectColl(dyColl);
		return allSize - successSize;
	}


	private void updateCalibrationActData(DynamicObjectCollection dyColl) {

		if (CollectionUtils.isEmpty(dyColl)) {
			return;
		}

		List<CalibGroupObjOCResultBo> calibGroupObjOCResultList = Lists.newArrayListWithExpectedSize(10);
		for (DynamicObject evalObjInfo : dyColl) {
			CalibGroupObjOCResultBo calibGroupObjOCResultBo = new CalibGroupObjOCResultBo();
			calibGroupObjOCResultBo.setEvaObjId(evalObjInfo.getLong("id"));
			calibGroupObjOCResultBo.setOcsop(evalObjInfo.getBigDecimal("ocsop"));
			calibGroupObjOCResultBo.setOclop(evalObjInfo.getString("oclop"));
			calibGroupObjOCResultBo.setOcsopScoreSystemId(evalObjInfo.getLong("ocsopscoresystem"));
			calibGroupObjOCResultBo.setOcsopLevelId(evalObjInfo.getLong("ocsoplevel"));

			calibGroupObjOCResultList.add(calibGroupObjOCResultBo);
		}
		new CalibGroupObjDomainService().updateCalibOCResult(calibGroupObjOCResultList);
	}

	public boolean isCanInputReulst(Map<Long, List<DynamicObject>> perfCaliDataMap, Long evalObjId) {
		// Allows input when there is no calibration data at all or none for this object. Otherwise
		// one record with group status "20" or "30" blocks it: statuses "10" and "30" together
		// return false.
		if (MapUtils.isEmpty(perfCaliDataMap) || CollectionUtils.isEmpty(perfCaliDataMap.get(evalObjId))
		) {
			return Boolean.TRUE;
		}
		List<DynamicObject> perfCaliDataList = perfCaliDataMap.get(evalObjId);
		// 是否存在校准组数据状态为20或30的数据
		for (DynamicObject perCaliData : perfCaliDataList) {
			String dataStatus = perCaliData.getString("calibgroup.datastatus");
			if (HRStringUtils.equals(dataStatus, "20") || HRStringUtils.equals(dataStatus, "30")) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		IPageCache pageCache = this.getView().getPageCache();

		String propertyName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		if ("scorefield".equals(propertyName)) {
			BigDecimal score = (BigDecimal) changeData.getNewValue();
			if (null == score) {
				return;
			}
			boolean validateFlage = this.valiateScoreByScoreRange(score, changeData);
			if (!validateFlage) {
				return;
			}
			String isMappinng = pageCache.get("isMappinng");
			if ("1".equals(isMappinng)) {
				// 如果分值能够映射绩效等级，则自动带出对应的绩效等级
				String levelPk = this.requireLevelPk(score);
				// 设置选项
				this.getView().getModel().setValue("levelfield", levelPk, changeData.getRowIndex());
			}
		}
	}

	/**
	 * 寻找映射的等级select
	 * 
	 * @param score
	 * @return
	 */
	private String requireLevelPk(BigDecimal score) {
		// The cache ids used here are only put by isScoreMappingLeval when a mapping row exists,
		// so empty values mean no mapping. The level definition is reloaded on each call.
		IPageCache pageCache = this.getView().getPageCache();
		// 绩效等级
		String sumPerfLevelStr = pageCache.get("sumPerfLevel");
		// 评分体系
		String scoreSystemStr = pageCache.get("scoreSystem");
		if (HRStringUtils.isEmpty(sumPerfLevelStr) || HRStringUtils.isEmpty(scoreSystemStr)) {
			return "";
		}
		Long sumPerfLevelId = Long.parseLong(sumPerfLevelStr);
		Long scoreSystemId = Long.parseLong(scoreSystemStr);
		DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
		// 分值对应的绩效等级定义中主表下的"scoremapentryentity“分录，将评分体系对应的行取出
		DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
		DynamicObject scoreMapDy = scoreMapEntry.stream().filter(
				scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId.longValue())
				.findFirst().orElse(null);
		if (scoreMapDy == null) {
			LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelId);
			return "";
		}
		String levelScoreMap = scoreMapDy.getString("levelscoremap");
		// 分值对应绩效等级规则为"20"时不支持映射
		if (HRStringUtils.equals(levelScoreMap, "20")) {
			LOG.error("Mapping by default is not supported");
			return "";
		}

		DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
		// The first sub-row whose bounds match the score wins, so with overlapping ranges the row
		// order decides the level.
		for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
			BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
			String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
			//10 <，20 <=
			String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
			BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
			// 判断最大值的操作符 如果最大值是null或者0，则符合校验规则
			boolean maxCompare = true;
			if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMaxOperation, "10")) {
					maxCompare = maxScore.compareTo(score) > 0;
				} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
					maxCompare = maxScore.compareTo(score) >= 0;
				}
			}
			// 判断最小值的操作符 如果最小值是null或者0，则符合校验规则
			boolean minCompare = true;
			if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMinOperation, "10")) {
					minCompare = score.compareTo(minScore) > 0;
				} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
					minCompare = score.compareTo(minScore) >= 0;
				}
			}
			if (maxCompare && minCompare) {
				DynamicObjectCollection perfLevelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
				// 按等级序号取出对应的绩效等级主键
				return String.valueOf(perfLevelEntry.get(scoreLevelMap.getInt("seq") - 1).getPkValue());
			}

		}
		return "";

	}

	/**
	 * 验证分数是否符合区间范围
	 * 
	 * @param score
	 *            当前修改的分数
	 * @param changeData
	 */
	private boolean valiateScoreByScoreRange(BigDecimal score, ChangeData changeData) {
		// Same inclusive bounds and zero default as checkScore, but checks a single edited value
		// and shows a message without employee details.
		IPageCache pageCache = this.getView().getPageCache();
		String maxscore = pageCache.get("maxscore");
		BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);

		String minscore = pageCache.get("minscore");
		BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);

		if (score.compareTo(minscoreBig) < 0 || score.compareTo(maxscoreBig) > 0) {
			getView().showErrorNotification(ResManager.loadKDString("“原始得分”已超出可评分范围：{0}~{1}。",
					"PerfCalibratingInputResultFormPlugin_8", "opmc-epa-formplugin", 
					minscoreBig.stripTrailingZeros().toPlainString(),
					maxscoreBig.stripTrailingZeros().toPlainString()));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}

	@Override
	public void afterCreateNewData(EventObject evt) {

		super.afterCreateNewData(evt);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Long activityId = (Long) parameter.getCustomParam("activity");
		if (Objects.isNull(activityId)) {
			return;
		}
		// 查询活动结点
		DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
		// If the activity is not found, only the default range is cached; the labels are not set
		// and no rows are built.
		if(Objects.isNull(activityDy)){
			this.setDefualtScoreRange();
			return;
		}
		Map<String, Long> scoreAndLevelMap = new PerfCalibrationDomainService().reqPerfSumScoreAndLevel(activityDy);
		Long sumPerfLevelId = scoreAndLevelMap.get("sumPerfLevel");
		Long scoreSystemId = scoreAndLevelMap.get("scoreSystem");
		DynamicObject sumPerfLevel = null;
		// A level id of 0 is treated the same as a missing one, leaving sumPerfLevel null so the
		// level field is hidden.
		if (sumPerfLevelId != null && sumPerfLevelId != 0L) {
			sumPerfLevel = new PerfLevelEntityService().queryOne(sumPerfLevelId);
		}
		// 判断是否存在分值映射绩效等级
		this.isScoreMappingLeval(scoreSystemId, sumPerfLevel);
		// 设置可评分范围
		this.setScoreRange2PageCache();
		// 设置绩效等级的下拉选项，无绩效等级时隐藏
		this.setScoreAndLevelStyle(sumPerfLevel);
		// 构建分录数据
		this.builderEntryData();
	}

	/**
	 * 构建分录数据
	 */
	private void builderEntryData() {

		// The query runs before the empty check; rows are added in one batch between beginInit and
		// endInit, and the view is then refreshed for the entry.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// 待评估对象的Ids
		List<Long> evalObjectIds = (List<Long>) parameter.getCustomParams().get("evalObjectIds");
		DynamicObject[] evalObjDyArr = new ActivityEvaluationObjectDomainService().queryEvalObjWithCalibratById(evalObjectIds);
		if (CollectionUtils.isEmpty(evalObjectIds)) {
			return;
		}

		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		model.beginInit();
		TableValueSetter setter = new TableValueSetter();
		// The field order here must match the order of values in each addRow array below.
		setter.addField("evalobj", new Object[0]);
		setter.addField("perffilev", new Object[0]);
		setter.addField("group", new Object[0]);
		setter.addField("employee", new Object[0]);
		setter.addField("scorefield", new Object[0]);
		setter.addField("levelfield", new Object[0]);
		for (DynamicObject evalObj : evalObjDyArr) {
			BigDecimal score = evalObj.getBigDecimal("ocsop");
			// The score is truncated, not rounded, to four decimals: 85.12345 becomes 85.1234.
			score = score == null ? null : score.setScale(4, RoundingMode.DOWN);
			// oclop stores a seq, so the "levelseq" lookup turns it back into the level key used
			// by the combo; a seq not in the cache gives null.
			String level = this.getLevel2PageCache(evalObj.getString("oclop"), Boolean.FALSE);
			setter.addRow(new Object[]{evalObj.getLong("id"), evalObj.getLong("perffilev.id"), evalObj.getLong("assgroup.id"), evalObj.getLong("employee.id"), score, level});
		}

		model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
		model.endInit();
		this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);

	}

	/**
	 * 为没有绩效等级的体系处理
	 * 
	 * @param sumperflevel
	 */
	private void setScoreAndLevelStyle(DynamicObject sumperflevel) {
		// With no level configuration the level column is hidden and no combo items or cache
		// entries are created.
		if (Objects.isNull(sumperflevel)) {
			this.getView().setVisible(Boolean.FALSE, "levelfield");
			return;
		}
		// Reloaded by primary key so the full level entries are available for the combo items.
		DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumperflevel.getPkValue());
		this.genaratePerfLevelSelect(sumPerfLevel);
	}

	/**
	 * 产生select的ComboItem
	 * 
	 * @param sumPerfLevel
	 */
	private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
		// An empty level list leaves the combo unset and the cache without level entries.
		DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(entryentity)) {
			return;
		}
		List<ComboItem> combos = new ArrayList<>(10);
		for (DynamicObject entry : entryentity) {
			ComboItem item = new ComboItem();
			// Item id and value are both the level primary key, which is what levelfield stores
			// and what saving converts to a seq.
			item.setId(String.valueOf(entry.getPkValue()));
			item.setCaption(new LocaleString(entry.getString("levelname")));
			item.setValue(String.valueOf(entry.getPkValue()));
			combos.add(item);
			// 与"seq"进行对应
			this.setLevel2PageCache(entry);
		}
		ComboEdit comboEdit = this.getControl("levelfield");
		comboEdit.setComboItems(combos);

	}

	/**
	 * 将level放入页面中存储
	 * 
	 * @param entry
	 */
	private void setLevel2PageCache(DynamicObject entry) {
		IPageCache pageCache = this.getView().getPageCache();
		// Stores both directions: a level with key 123 and seq 2 puts "levelID123"="2" and
		// "levelseq2"="123". String.valueOf keeps MessageFormat from adding grouping separators to
		// the numeric key.
		pageCache.put(MessageFormat.format("{0}{1}", "levelID", String.valueOf(entry.getPkValue())),
				entry.getString("seq"));
		pageCache.put(MessageFormat.format("{0}{1}", "levelseq", entry.getString("seq")),
				String.valueOf(entry.getPkValue()));
	}

	/**
	 * 从页面缓存中取出level
	 * 
	 * @param level
	 * @param type
	 *            true按等级Id取序号，false按序号取等级Id
	 */
	private String getLevel2PageCache(String level, boolean type) {
		IPageCache pageCache = this.getView().getPageCache();
		// true looks up seq by level key, false looks up level key by seq; a missing entry returns
		// null.
		String levelData = pageCache.get(MessageFormat.format("{0}{1}", type ? "levelID" : "levelseq", level));
		return levelData;
	}

	/**
	 * 判断是否存在分值映射的绩效等级
	 * 
	 * @param scoreSystemId
	 *            评分系统Id
	 * @param sumPerfLevel
	 *            绩效等级配置
	 */
	private void isScoreMappingLeval(Long scoreSystemId, DynamicObject sumPerfLevel) {
		IPageCache pageCache = this.getView().getPageCache();
		// Reset to "0" first so that a value from an earlier call is never reused when the checks
		// below return early.
		pageCache.put("isMappinng", "0");

		if (null == scoreSystemId || HRObjectUtils.isEmpty(sumPerfLevel)) {
			return;
		}
		// 分值对应的绩效等级定义中主表下的"scoremapentryentity“分录，将评分体系对应的行取出
		DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
		DynamicObject scoreMapDy = scoreMapEntry.stream().filter(
				scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId.longValue())
				.findFirst().orElse(null);
		if (scoreMapDy == null) {
			return;
		}
		// The flag becomes "1" whenever a mapping row for the score system exists, even if its
		// rule is "20"; requireLevelPk handles that case by returning an empty key.
		pageCache.put("isMappinng", "1");
		pageCache.put("sumPerfLevel", String.valueOf(sumPerfLevel.getLong("id")));
		pageCache.put("scoreSystem", String.valueOf(scoreSystemId));
	}

	/**
	 * 设置分数区间的页面显示
	 */
	private void setScoreRange2PageCache() {
		// Defaults are always written before the labels are filled, so initScoreRange finds both
		// keys set.
		this.setDefualtScoreRange();
		this.initScoreRange();
	}
	/**
	 * 设置分数区间
	 */
	private void initScoreRange() {
		IPageCache pageCache = this.getView().getPageCache();
		//原始得分
		BigDecimal minscore = pageCache.get("minscore") == null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("minscore"));
		BigDecimal maxscore = pageCache.get("maxscore") == null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("maxscore"));
		//最小分
		Label totalnumlap = getControl("minlab");
		totalnumlap.setText(this.setNull2Zero(minscore));
		//最大分
		Label sucessnumlab = getControl("maxlab");
		sucessnumlab.setText(this.setNull2Zero(maxscore));
	}

	private String setNull2Zero(BigDecimal num){
		// Does no null handling; it only drops trailing zeros, so 10000 (held as 1E+4 after
		// stripping) still prints as "10000".
		return num.stripTrailingZeros().toPlainString();
	}

	/**
	 * 设置默认区间
	 */
	private void setDefualtScoreRange() {
		// 设置可评分范围
		this.getView().getPageCache().put("maxscore", "10000");
		// These are the only values this class ever puts under the range keys, so the allowed
		// range is always -10000~10000 once set.
		this.getView().getPageCache().put("minscore", "-10000");
	}

}
