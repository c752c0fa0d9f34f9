// Stand-in for the platform's attachment service: one-time download URLs, noted in Store.notes().
package kd.bos.servicehelper;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.standin.Store;

public class AttachmentServiceHelper {
    /** The path with the entity, object, permission item and a new token as parameters. */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        String url = param.getPath() + (param.getPath().contains("?") ? "&" : "?") + "entity=" + param.getEntityNum()
                + "&pk=" + param.getPkId() + "&permitem=" + param.getPermItem() + "&token=" + Store.nextId();
        Store.note("attachment url " + url);
        return url;
    }
}
