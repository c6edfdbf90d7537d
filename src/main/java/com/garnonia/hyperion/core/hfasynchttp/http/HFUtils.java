/*
 * Adds request params to a url as its query string.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HFUtils {

    /**
     * The url with the params, URL-encoded, as its query: "http://h/p" with {a=1} gives
     * "http://h/p?a=1", and "http://h/p?x=0" gives "http://h/p?x=0&a=1".
     */
    public static String getFullUrl(String url, Map<String, String> params) {
        // Null or empty params return the url object unchanged.
        if (null == params || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Any '?' in the url picks '&', even when the '?' sits in a fragment.
        char separator = url.contains("?") ? '&' : '?';
        try {
            // Params come out in the map's iteration order, so a HashMap gives no fixed order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
