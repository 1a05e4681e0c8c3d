package com.ixdalio.radiocent.impl.utils;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class(static) to keep list urls for a station
 */

public class StationUrlHolder {

    /**
     * Keys for map collection
     */
    public static final String URL = "url";
    public static final String USER_AGENT = "userAgent";

    // fields
    private static List<Integer> keys = new ArrayList<Integer>();
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, List<Map<String, String>>> urls = new HashMap<Integer, List<Map<String, String>>>();
    private static int currentKey = 0;
    private static int currentUrl = -1;

    /**
     * Add url for a station
     *
     * @param key
     * @param url
     * @param userAgent
     */
    public static void addUrl(String key, String url, String userAgent) {

        Integer nKey = 0;
        if (StringUtils.isEmpty(userAgent))
            userAgent = "RadioCent";
        try {
            nKey = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put(URL, url);
        map.put(USER_AGENT, userAgent);

        if (keys.contains(nKey)) {
            List<Map<String, String>> bitrateUrls = urls.get(nKey);
            bitrateUrls.add(map);

        } else {
            keys.add(nKey);
            List<Map<String, String>> bitrateUrls = new ArrayList<Map<String, String>>();
            bitrateUrls.add(map);
            urls.put(nKey, bitrateUrls);
        }
    }

    /**
     * Stop adding url and sort the keys by max-min value
     */
    public static void finishAdding() {

        if (keys.isEmpty() || urls.isEmpty()) {
            clear();
        } else {
            Collections.sort(keys, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return lhs == rhs ? 0 : lhs < rhs ? 1 : -1;
                }
            });
        }
    }

    public static void clear() {
        keys.clear();
        urls.clear();
        currentKey = 0;
        currentUrl = -1;
    }

    /**
     * Get the number of available bitrate quality music
     *
     * @return
     */
    public static int getCountBitrates() {
        return keys.size();
    }

    /**
     * Get the current bitrate index
     *
     * @return
     */
    public static int getCurrentBitrateIndex() {
        return currentKey;
    }

    /**
     * Get list of available bitrates
     *
     * @return
     */
    public static List<Integer> getKeys() {
        return keys;
    }

    /**
     * Get next url from the list
     *
     * @return The url or null if there is no value
     */
    public static Map<String, String> getNextUrl() {

        Map<String, String> item = null;

        if (!keys.isEmpty()) {
            while (currentKey < keys.size()) {
                int key = keys.get(currentKey);
                List<Map<String, String>> bitrateUrls = urls.get(key);
                currentUrl++;
                if (currentUrl < bitrateUrls.size()) {
                    item = bitrateUrls.get(currentUrl);
                    return item;
                } else {
                    currentUrl = -1;
                    currentKey++;
                }
            }
        }

        return item;
    }

    /**
     * Get next url from an etalon point
     *
     * @param bitrateIndex
     * @return
     */
    public static Map<String, String> getNextUrl(int bitrateIndex) {
        Map<String, String> item = null;
        if (keys.isEmpty()) {
            return item;
        } else {
            currentKey = bitrateIndex;
            currentUrl = -1;
            return getNextUrl();
        }
    }

    /**
     * Detect whether the current entity has some values to proceed
     *
     * @return true if empty otherwise false
     */
    public static boolean isEmpty() {

        return keys.isEmpty();
    }

}
