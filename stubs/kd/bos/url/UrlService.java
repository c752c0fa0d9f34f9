// Stand-in for the platform's URL service: the stand-in's context path (no host).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return "/standin";
    }
}
