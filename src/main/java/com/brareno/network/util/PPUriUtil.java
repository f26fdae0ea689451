package com.brareno.network.util;

import com.brareno.network.PPNetwork;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.model.PPApiServer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPUriUtil {
    private static final Pattern PATH_PARAM = Pattern.compile("\\{([^}/]+)\\}");

    private PPUriUtil() {}

    /**
     * The query parameters of a URL of any scheme; a name without '=' gets an empty value.
     */
    public static Map<String, String> parseUrlParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        int q = url == null ? -1 : url.indexOf('?');
        if (q == -1) {
            return params;
        }
        int end = url.indexOf('#', q);
        String query = url.substring(q + 1, end == -1 ? url.length() : end);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(decode(eq == -1 ? pair : pair.substring(0, eq)), eq == -1 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    /**
     * "name=value&..." in URL encoding (plain ASCII); entries with a null value are left out.
     */
    public static String appendUrlParam(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue().toString()));
        }
        return sb.toString();
    }

    /**
     * Fills each {name} of the path with the URL-encoded param of that name.
     */
    public static String applyPathParams(String path, Map<String, Object> params) {
        Matcher m = PATH_PARAM.matcher(path);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = params.get(m.group(1));
            // In a path "+" is not a space, so spaces are written as %20.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : encode(value.toString()).replace("+", "%20")));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String makeApiUrl(String path) {
        return makeApiUrl(HttpScheme.HTTPS, path);
    }

    /**
     * The full URL of an API path on the current server.
     */
    public static String makeApiUrl(HttpScheme scheme, String path) {
        PPApiServer server = PPNetwork.getApiServer();
        return server.getScheme(scheme) + "://" + server.getAddress() + server.getPrefix() + path;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
