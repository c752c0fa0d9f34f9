/*
 * A result dialog for a failed check. After data binds, it picks a localized failure message by
 * the "opKey" custom parameter and shows it in the "tips" Hint control. When the user runs
 * "downerrorinfo", it hands the client the URL passed as "downloadurl" under the "download"
 * action. The keys "startprocess" and "startup" show the same text but load it from separate
 * resource keys.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate.check;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;

public final class DataCheckShowEdit extends AbstractBasePlugIn {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opKey");
		String tip = null;
		if(opKey.equals("startprocess")) 
			tip = ResManager.loadKDString("启动失败，请核对后重试。","DataCheckShowEdit_0",  "opmc-epa-formplugin", new Object[0]);
		else if(opKey.equals("unifieddist")) 
			tip = ResManager.loadKDString("统一派发失败，请核对详情后重试。","DataCheckShowEdit_1",  "opmc-epa-formplugin", new Object[0]);
		else if("addinterobj".equals(opKey))
			tip = ResManager.loadKDString("添加失败，请核对后重试。","DataCheckShowEdit_2",  "opmc-epa-formplugin", new Object[0]);
		else if("startup".equals(opKey))
			tip = ResManager.loadKDString("启动失败，请核对后重试。","DataCheckShowEdit_3",  "opmc-epa-formplugin", new Object[0]);
		// An opKey matching none of the four branches leaves tip at its initial null value.
		LocaleString localeString = new LocaleString(tip);
		// The "tips" key must name a Hint control on this form, or the cast throws
		// ClassCastException.
		Hint tips = (Hint) this.getControl("tips");
		tips.setConent(localeString.getLocaleValue());
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch(operateKey) {
			case "downerrorinfo":
				String exporturl = (String) this.getView().getFormShowParameter().getCustomParam("downloadurl");
				// The client receives the action only when the URL is non-empty. A missing or
				// empty URL leaves the dialog unchanged.
				if (!HRStringUtils.isEmpty(exporturl)) {
					IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView()
							.getService(IClientViewProxy.class);
					clientViewProxy.addAction("download", exporturl);
				}
				break;
			default:break;
		}
	}
}
