// Stand-in for the HR layer's image URL helper: a stored image path made into a URL under the file service path.
package kd.hr.hbp.common.util;

public class HRImageUrlUtil {

    /** Path of the stand-in file service; no host is named. */
    private static final String IMAGE_PATH = "/images/";

    /** An empty path stays empty, a full URL stays as it is, a stored path gets the file service path. */
    public static String getImageFullUrl(String path) {
        if (HRStringUtils.isBlank(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return IMAGE_PATH + (path.startsWith("/") ? path.substring(1) : path);
    }
}
