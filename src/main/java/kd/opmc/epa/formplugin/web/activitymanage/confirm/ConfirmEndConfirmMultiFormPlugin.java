/*
 * Lets a user end-confirm the performance results of several evaluation objects at once. When the
 * form opens, it loads the objects whose ids the caller passed in the "actevalobj" parameter. Only
 * those in TERMINATE status get rows in the entry grid, and a scheme-to-level map and the score
 * limits are put in the page cache. The other objects are counted on screen, and the export link
 * lists them with a reason for each. Editing a score picks a level through that cached map, and
 * picking a level writes its sequence to "flop". The "confirm" operation checks every row and
 * saves the whole batch through ListUtils.doEndConfirm only when no row fails.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 结束确认-多选业务面板类
 */
public final class ConfirmEndConfirmMultiFormPlugin extends AbstractBasePlugIn
		implements ClickListener, IConfirmCallBack, BeforeF7SelectListener {

	/**
	 * Used only to log an IOException from the export before it is rethrown.
	 */
	private static final Log log = LogFactory.getLog(ConfirmEndConfirmMultiFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// "labelap3" is the export link, and click() routes on this same key.
		addClickListeners("labelap3");
		BasedataEdit flopid = this.getControl("flopid");
		// Registered so that beforeF7Select can limit the level lookup to the current row's level
		// scheme.
		flopid.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置标题
		LocaleString forTitle = ResManager.getLocaleString(
				ResManager.loadKDString("结束确认绩效结果", "ConfirmEndConfirmMultiFormPlugin_0", "opmc-epa-formplugin"),
				"ConfirmEndConfirmMultiFormPlugin_0", "opmc-epa-formplugin");
		IFormView view = this.getView();
		view.setFormTitle(forTitle);
		// 为表格赋值
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// {"perfLevelId":{"level_seq":"level_id"}}
		Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelIdMap = ScoreAndLevelUtils
				.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "id");
		// Stored as JSON. Once scoreFieldChangeHandle parses it back, the outer Long keys are
		// strings, so a scheme id of 123 is looked up there as "123".
		view.getPageCache().put("perfLevelIdLevelSeqLevelIdMap", JSON.toJSONString(perfLevelIdLevelSeqLevelIdMap, SerializerFeature.WriteNonStringKeyAsString));
		// 缓存评估分值相关配置
		ScoreAndLevelUtils.cacheScoreConfig(this.getView(), activityId);
		// 初始化表格
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The bulk load sits inside beginInit/endInit and is followed by setDataChanged(false), so
		// the form opens without counting as edited.
		model.beginInit();
		// Clears any existing rows so the grid holds only the rows built below.
		model.deleteEntryData("entryentity");
		TableValueSetter vs = new TableValueSetter();
		// The order of these fields must match the order of values in each addRow array below.
		vs.addField("actevalobj");
		vs.addField("fsop");
		vs.addField("flop");
		vs.addField("flopid");
		vs.addField("sumperflevel");
		JSONArray actevalObjIds = (JSONArray) view.getFormShowParameter().getCustomParam("actevalobj");
		ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
		DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE
				.queryEvalObjWithScoreById(actevalObjIds.toJavaList(Long.class));
		// Only TERMINATE objects become rows. getExportData applies the opposite filter to list
		// the rest as failures.
		List<DynamicObject> evalObjList = Arrays.stream(evalObjs).filter(
				evalObj -> HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(), evalObj.getString("nodestatus")))
				.collect(Collectors.toList());
		// Stays true only when no row has a confirmed level scheme, and in that case the level
		// column is hidden.
		boolean sumperflevelIsNull = true;
		for (DynamicObject evalObj : evalObjList) {
			Long flopId = null;
			// A value of 0 means the object has no confirmed level scheme, so its row gets no
			// level id.
			long actPerfLevelId = evalObj.getLong("cfloplevel.id");
			if (actPerfLevelId != 0L) {
				sumperflevelIsNull = false;
				// {"level_seq":"level_id"}
				Map<String, String> levelSeqIdMap = perfLevelIdLevelSeqLevelIdMap.get(actPerfLevelId);
				// "flop" holds a level sequence, which is turned into a level id through the
				// scheme's sequence-to-id map. For example, scheme 5 with {"2":"901"} and flop "2"
				// gives flopId 901. A sequence not in the map leaves flopId null.
				if (!HRMapUtils.isEmpty(levelSeqIdMap) && levelSeqIdMap.containsKey(evalObj.getString("flop"))) {
					flopId = Long.valueOf(levelSeqIdMap.get(evalObj.getString("flop")));
				}
			}
			// "sumperflevel" receives the scheme id, which is 0 when there is none.
			// endConfirmHandle later uses it to decide whether a level is required.
			vs.addRow(new Object[] { evalObj.getLong("id"), evalObj.getBigDecimal("fsop", true),
					evalObj.getString("flop"), flopId, actPerfLevelId });
		}
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		view.updateView("entryentity");
		// Resets the flag after the load so that closing without edits does not count as unsaved
		// changes.
		this.getModel().setDataChanged(false);
		// 处理不显示或隐藏的字段
		if (sumperflevelIsNull) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "flopid" });
		}
		// 判断是否有不满足条件的员工
		if (evalObjs.length == evalObjList.size()) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap" });
		} else {
			Label labelap1 = this.getControl("labelap1");
			labelap1.setText(String.valueOf(evalObjs.length - evalObjList.size()));
		}
	}

	/**
	 * 控件点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if (HRStringUtils.equals("labelap3", source.getKey())) {
			// 导出按钮
			exportExcel();
		}
	}

	/**
	 * 导出excel
	 */
	private void exportExcel() {
		// The file name ends with the current time, down to the second.
		String excelName = ResManager.loadKDString("引出列表_确认失败详情_{0}", "ConfirmEndConfirmMultiFormPlugin_1",
				"opmc-epa-formplugin", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
		// 导出列表-表头
		List<HRExportHeadObject> headDataList = getExportHead();
		// 导出列表表身
		List<Map<String, Object>> exportDataList = getExportData();
		// 生成下载url
		String exportUrl = null;
		try {
			// An IOException is logged and then rethrown as a KDBizException with systemError, so
			// the export fails visibly.
			exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
		} catch (IOException e) {
			log.error(e);
			throw new KDBizException(e, BosErrorCode.systemError);
		}
		// The browser download is triggered only when the helper returns a non-empty URL.
		if (!HRStringUtils.isEmpty(exportUrl)) {
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			clientViewProxy.addAction("download", exportUrl);
		}
	}

	/**
	 * 获取“导出列表”的表头信息
	 */
	private List<HRExportHeadObject> getExportHead() {
		List<HRExportHeadObject> headDataList = new ArrayList<>();
		// These keys must match the map keys that getExportData puts in each row.
		headDataList.add(new HRExportHeadObject("operateKey",
				ResManager.loadKDString("操作信息", "ConfirmEndConfirmMultiFormPlugin_2", "opmc-epa-formplugin")));
		headDataList.add(new HRExportHeadObject("isSuccess",
				ResManager.loadKDString("状态", "ConfirmEndConfirmMultiFormPlugin_3", "opmc-epa-formplugin")));
		headDataList.add(new HRExportHeadObject("return_str",
				ResManager.loadKDString("处理结果", "ConfirmEndConfirmMultiFormPlugin_4", "opmc-epa-formplugin")));
		return headDataList;
	}

	/**
	 * 获取导出数据
	 */
	private List<Map<String, Object>> getExportData() {
		List<Map<String, Object>> exportDataList = new ArrayList<>(10);
		// Queries again from the original parameter instead of the grid, because the grid holds
		// only the TERMINATE objects.
		JSONArray actevalObjIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("actevalobj");
		ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
		DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE
				.queryEvalObjWithScoreById(actevalObjIds.toJavaList(Long.class));
		List<DynamicObject> evalObjList = Arrays.stream(evalObjs).filter(
				evalObj -> !HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(), evalObj.getString("nodestatus")))
				.collect(Collectors.toList());
		for (DynamicObject evalObj : evalObjList) {
			Map<String, Object> row = new HashMap<>(16);
			row.put("operateKey",
					ResManager.loadKDString("结束确认", "ConfirmEndConfirmMultiFormPlugin_5", "opmc-epa-formplugin"));
			row.put("isSuccess",
					ResManager.loadKDString("失败", "ConfirmEndConfirmMultiFormPlugin_6", "opmc-epa-formplugin"));
			String name = evalObj.getString("employee.name");
			String number = evalObj.getString("employee.empnumber");
			String errorMsg = null;
			// TERMINATE objects were filtered out above, so every row takes one of these branches:
			// "already end-confirmed" for CONFIRMED, and "only terminated supported" for any other
			// status.
			if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
				errorMsg =
						ResManager.loadKDString("已结束确认", "ConfirmEndConfirmMultiFormPlugin_7", "opmc-epa-formplugin");
			} else if (!AssessNodeStatusEnum.TERMINATE.getStatus().equals(evalObj.get("nodestatus"))) {
				errorMsg = ResManager.loadKDString("仅支持结束确认状态为“已终止”结果确认。",
						"ConfirmEndConfirmMultiFormPlugin_8", "opmc-epa-formplugin");
			}
			// Gives text shaped like "name（number）：message", using full-width brackets and colon.
			errorMsg = MessageFormat.format("{0}（{1}）：{2}", name, number, errorMsg);
			row.put("return_str", errorMsg);
			exportDataList.add(row);
		}
		return exportDataList;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// A score edit may change the level. A level pick copies that level's sequence into "flop"
		// on the same row.
		if ("fsop".equals(propertyName)) {
			scoreFieldChangeHandle(e);
		} else if ("flopid".equals(propertyName)) {
			DynamicObject floplevel = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// Clearing the level returns here, leaving "flop" as it was.
			if (floplevel == null) {
				return;
			}
			// "flop" is the value that endConfirmHandle validates and saves.
			this.getModel().setValue("flop", floplevel.getString("levelseq"), e.getChangeSet()[0].getRowIndex());
		}

	}

	/**
	 * 员工评估表中评估分改变时，根据分值计算结果
	 */
	private void scoreFieldChangeHandle(PropertyChangedArgs e) {
		// 新值
		BigDecimal newScore = (BigDecimal) e.getChangeSet()[0].getNewValue();
		// A null score returns here without checks, including the null set by the out-of-range
		// branch below.
		if (newScore == null) {
			return;
		}
		// 最小和最大分值，由ScoreAndLevelUtils.cacheScoreConfig放入页面缓存
		String maxscore = this.getPageCache().get("maxscore");
		String minscore = this.getPageCache().get("minscore");
		// Uses the cached limits and falls back to the PerformSummaryConstants bounds when the
		// cache has none.
		BigDecimal maxscoreBig =
				StringUtils.isEmpty(maxscore) ? PerformSummaryConstants.MAX_SCORE_BIG : new BigDecimal(maxscore);
		BigDecimal minscoreBig =
				StringUtils.isEmpty(minscore) ? PerformSummaryConstants.MIN_SCORE_BIG : new BigDecimal(minscore);
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// 取评估对象的确认得分来源
		DynamicObject actEvalObj = (DynamicObject) this.getModel().getValue("actevalobj", rowIndex);
		String cfSopSource = actEvalObj.getString("cfsopsource");
		// For these two score sources, the cached limits are replaced by the default bounds.
		if (HRStringUtils.equalsIgnoreCase(cfSopSource, AssessScoreAbbrEnum.MPSOP.getCode()) || HRStringUtils
				.equalsIgnoreCase(cfSopSource, AssessScoreAbbrEnum.CSOP.getCode())) {
			// 得分来源为MPSOP或CSOP时，使用默认的分值范围
			maxscoreBig = PerformSummaryConstants.MAX_SCORE_BIG;
			minscoreBig = PerformSummaryConstants.MIN_SCORE_BIG;
		}
		// 校验是否在最大分值和最小分值范围内
		if (newScore.compareTo(minscoreBig) >= 0 && newScore.compareTo(maxscoreBig) <= 0) {
			long actPerfLevelId = actEvalObj.getLong("cfloplevel.id");
			long actScoreSystemId = actEvalObj.getLong("cfsopscoresystem.id");
			// A level is derived only when the object has both a level scheme and a score system.
			// Otherwise the level is left untouched.
			if (actPerfLevelId != 0L && actScoreSystemId != 0L) {
				// 在绩效等级与评分关系上根据分值取等级顺序号
				String levelSeq = ScoreAndLevelUtils.calculateLevel(actScoreSystemId, actPerfLevelId, newScore);
				// 在页面缓存中取等级顺序号和等级主键的对应关系（经JSON还原后键为字符串）
				String perfLevelIdLevelSeqLevelIdMapStr = this.getView().getPageCache().get("perfLevelIdLevelSeqLevelIdMap");
				Map<String, Map<String, String>> perfLevelIdLevelSeqLevelIdMap =
						(Map<String, Map<String, String>>)JSON.parseObject(perfLevelIdLevelSeqLevelIdMapStr, Map.class);
				// A string key, because the map passed through JSON.
				Map<String, String> levelSeqIdMap = perfLevelIdLevelSeqLevelIdMap.get(String.valueOf(actPerfLevelId));
				// A scheme missing from the cached map leaves the level unchanged.
				if (levelSeqIdMap == null) {
					return;
				}
				String flopId = levelSeqIdMap.get(levelSeq);
				// Setting "flopid" leads to the "flopid" branch of propertyChanged, which then
				// fills in "flop".
				this.getModel().setValue("flopid", flopId, rowIndex);
			}
		} else {// 如果超出最小分值和最大分值显示错误信息，并为空
			// Clears the rejected value and then tells the user the allowed range.
			this.getModel().setValue("fsop", null, rowIndex);
			// Trailing zeros are stripped, so bounds of 0.00 and 100.00 display as "0~100".
			this.getView().showErrorNotification(ResManager.loadKDString("已超出评估表评分限制范围：{0}~{1}。",
					"ConfirmEndConfirmMultiFormPlugin_9", "opmc-epa-formplugin", minscoreBig.stripTrailingZeros().toPlainString(),
					maxscoreBig.stripTrailingZeros().toPlainString()));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 操作按钮的权限校验
		String resultMsg = ListUtils.permCheck(this.getView());
		if (!HRStringUtils.isEmpty(resultMsg)) {
			this.getView().showErrorNotification(resultMsg);
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Only the "confirm" operation saves. The data-changed flag is reset after every
		// operation.
		if ("confirm".equals(operateKey)) {
			endConfirmHandle();
		}
		this.getModel().setDataChanged(false);
	}

	/**
	 * 提交结束确认按钮操作
	 */
	private void endConfirmHandle() {
		// Ids are gathered first so that all objects load in one query and can then be looked up
		// by id.
		List<Long> evalObjIdList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity =
				this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntity) {
			long actevalobjId = entry.getDynamicObject("actevalobj").getLong("id");
			evalObjIdList.add(actevalobjId);
		}
		ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
		DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(evalObjIdList);
		Map<Long, DynamicObject> evalObjIdMap = new HashMap<>(16);
		for (DynamicObject evalObj : evalObjs) {
			evalObjIdMap.put(evalObj.getLong("id"), evalObj);
		}
		DynamicObjectCollection evalObjCollection = new DynamicObjectCollection();
		DynamicObjectCollection setScoreRecordCollection = new DynamicObjectCollection();
		StringBuilder errorMsg = new StringBuilder();
		// The index is used so that errors can name the 1-based row number.
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			// 获取评估对象id
			long actevalobjId = entry.getDynamicObject("actevalobj").getLong("id");
			// 获取界面上的数据结果
			BigDecimal fsop = entry.getBigDecimal("fsop");
			String flop = entry.getString("flop");
			// 获取综合绩效等级
			DynamicObject sumperflevel = entry.getDynamicObject("sumperflevel");
			// An empty string means the row has all required values.
			String entryErrorMsg = mustInputValidate(fsop, flop, sumperflevel);
			if (!HRStringUtils.isEmpty(entryErrorMsg)) {
				errorMsg.append(ResManager.loadKDString("请输入第“{0}”行的“{1}”。",
						"ConfirmEndConfirmMultiFormPlugin_10", "opmc-epa-formplugin", String.valueOf(i + 1), entryErrorMsg));
				errorMsg.append("\r\n");
				// The loop keeps going after an invalid row so that all row errors are reported
				// together.
				continue;
			}
			// 获取评定调整原因
			Object reason = entry.get("reason");
			// 更新ActivityEvaluationObject实体
			DynamicObject evalObj = evalObjIdMap.get(actevalobjId);
			// Sets the score, level and END_CONFIRM status on the loaded object in memory. Nothing
			// is persisted yet.
			ListUtils.updateEvalObj(evalObj, fsop, flop, AssessNodeStatusEnum.END_CONFIRM);
			// 确认记录 - 结束确认
			ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = new ObjsetScoreRecordDomainService();
			// The score record is tagged with the node id of CONFIRMING and carries the row's
			// adjustment reason.
			DynamicObject objsetScoreRecord = OBJSET_SCORERECORD_ENTITY_SERVICE
					.generateObjsetScoreRecord(evalObj, fsop, flop, reason,
							AssessNodeStatusEnum.CONFIRMING.getNodeId());
			evalObjCollection.add(evalObj);
			setScoreRecordCollection.add(objsetScoreRecord);
		}
		// A single invalid row stops the whole batch, so even the valid rows are not saved.
		if (!HRStringUtils.isEmpty(errorMsg.toString())) {
			this.getView().showErrorNotification(errorMsg.toString());
			return;
		}
		// Both collections are saved together, and then the form closes without a dirty-data
		// prompt.
		ListUtils.doEndConfirm(this.getView(), evalObjCollection, setScoreRecordCollection);
		this.getModel().setDataChanged(false);
		this.getView().close();
	}

	/**
	 * 判断绩效结果中综合绩效得分和综合绩效等级是否输入
	 */
	protected String mustInputValidate(BigDecimal fsop, String flop, DynamicObject sumperflevel) {
		StringBuilder errorMsg = new StringBuilder();
		// Whether the score is required is read from the "fsop" field metadata, not fixed in code.
		boolean fsopIsMustInput = ((DecimalProp)this.getModel().getDataEntityType().getAllFields().get("fsop")).isMustInput();
		if (fsop == null && fsopIsMustInput) {
			errorMsg.append(ResManager.loadKDString("“综合绩效确认得分”", "ConfirmEndConfirmMultiFormPlugin_11",
					"opmc-epa-formplugin"));
		}
		// A level is required only when the row has a level scheme. If both values are missing,
		// the two labels are joined with "、".
		if (sumperflevel != null && HRStringUtils.isEmpty(flop)) {
			if (errorMsg.length() != 0) {
				errorMsg.append("、");
			}
			errorMsg.append(ResManager.loadKDString("“综合绩效确认等级”", "ConfirmEndConfirmMultiFormPlugin_12",
					"opmc-epa-formplugin"));
		}
		return errorMsg.toString();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing is handled by ListUtils with this plugin as the callback. confirmCallBack then
		// handles the user's answer.
		ListUtils.beforeClosed(e, this.getView(), this, false);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only Yes discards the edits and closes the form. Any other answer keeps it open.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			this.getModel().setDataChanged(false);
			this.getView().close();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		Control source = (Control)beforeF7SelectEvent.getSource();
		if ("flopid".equals(source.getKey())) {
			IEntryOperate entryOperate = this.getView().getModel();
			// Uses the grid's current row, which is the row whose level lookup was opened.
			int row = entryOperate.getEntryCurrentRowIndex("entryentity");
			DynamicObject actevalobj = entryOperate.getEntryRowEntity("entryentity", row).getDynamicObject("actevalobj");
			Long cfPerfLevelId = actevalobj.getLong("cfloplevel.id");
			// Limits the lookup to levels whose "perflevel" is the row's confirmed scheme.
			QFilter filter = new QFilter("perflevel", "=", cfPerfLevelId);
			beforeF7SelectEvent.getCustomQFilters().add(filter);
		}
	}
}
