// Stand-in for the host platform's URL service: the address of this installation (system property faf.domain.url).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("faf.domain.url", "http://localhost/faf");
    }
}
