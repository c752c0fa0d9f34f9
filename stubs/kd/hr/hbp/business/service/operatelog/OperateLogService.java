// Stand-in for the HR layer's operation log: each entry is noted in the stand-in store's record of what engines were asked.
package kd.hr.hbp.business.service.operatelog;

import java.text.MessageFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.standin.Store;

public class OperateLogService {

    /** Notes "operatelog APP ENTITY OPKEY user USER: OPNAME - MESSAGE", the message formatted with the args. */
    public static void commonWriteLog(String appId, String entityNumber, String operateKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge message, String[] args) {
        String text = args.length == 0 ? message.loadKDString() : MessageFormat.format(message.loadKDString(), (Object[]) args);
        Store.note("operatelog " + appId + " " + entityNumber + " " + operateKey + " user "
            + RequestContext.get().getCurrUserId() + ": " + opName.loadKDString() + " - " + text);
    }
}
