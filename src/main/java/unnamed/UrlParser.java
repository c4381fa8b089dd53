/*
 * Splits a URL into scheme, host and path, and joins the parts back into a URL.
 */
package unnamed;

public class UrlParser {

    /** Gives {scheme, host[:port], path}; withPort adds ":80" to a host that names no port. */
    public static String[] parseUrl(String url, boolean withPort) {
        int schemeEnd = url.indexOf("://");
        int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
        int pathStart = hostStart;
        while (pathStart < url.length() && "/?".indexOf(url.charAt(pathStart)) < 0) {
            pathStart++;
        }
        String host = url.substring(hostStart, pathStart);
        if (withPort && host.indexOf(':') < 0) {
            host = host + ":80";
        }
        String path = url.substring(pathStart);
        return new String[] {schemeEnd < 0 ? "http" : url.substring(0, schemeEnd), host, path.startsWith("/") ? path : "/" + path};
    }

    public static String buildUrl(String scheme, String hostAndPath, String query) {
        return scheme + "://" + hostAndPath + (query == null ? "" : "?" + query);
    }
}
