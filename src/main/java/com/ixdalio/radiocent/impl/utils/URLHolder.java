package com.ixdalio.radiocent.impl.utils;

public class URLHolder {

    public static final String BANNER_BASE_URL = "http://203.0.113.10";
    public static final String YANDEX_BANNER_URL = "https://play.google.com/store/apps/details?id=com.yandex.browser&referrer=lovivk01072014";
}
