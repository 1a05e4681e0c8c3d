package com.ixdalio.radiocent.impl.utils;

public class URLHolder {

    public static final String BANNER_BASE_URL = "http://203.0.113.10";
    public static final String YANDEX_BANNER_URL = "https://play.google.com/store/apps/details?id=com.yandex.browser&referrer=lovivk01072014";

    /** The system property "radiocent.server" (e.g. http://127.0.0.1:8090), when set, points every address the app fetches at that server. */
    public static String local(String url) {
        String server = System.getProperty("radiocent.server");
        return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }
}
