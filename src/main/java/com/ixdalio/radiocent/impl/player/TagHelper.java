package com.ixdalio.radiocent.impl.player;

import android.util.Log;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Этот класс предназначен для работы с мета данными радиотрансляций, 
 * а именно преобразование в строку, а также обработка мета данных 
 * и возвращение ключ-значения.
 *
 */
public class TagHelper {
    
    /**
     * Captures the shortest text between the quotes after StreamTitle=, so a title that contains
     * an apostrophe is cut at that apostrophe.
     */
    public static final Pattern PATERN_FOR_TITLE      = Pattern.compile("StreamTitle='(.*?)'");
    /**
     * Anchored with $ and without MULTILINE mode, so the name runs to the end of the whole string
     * it is matched against.
     */
    public static final Pattern PATERN_FOR_RADIO_NAME = Pattern.compile("icy-name:(.*?)$");
    public static final Pattern PATERN_FOR_BITRATE    = Pattern.compile("icy-br:(.*?)$");
    public static final String RADIO_NAME = "radioName";
    public static final String BITRATE    = "bitrate";
    /**
     * One detector is shared by every caller, and decodeString uses it without locking.
     */
    private static UniversalDetector detector = new UniversalDetector(null);
    
    /**
     * Returns str decoded with the charsets chosen below. An empty or null string skips detection
     * altogether and is returned as it is.
     */
    public static String decodeString(String str, IRadioStation radioStation) throws UnsupportedEncodingException  {
        if(!StringUtils.isEmpty(str)) {
           // Feeds the bytes from the platform default charset, so detection works on the
           // re-encoded text, not on the original stream bytes.
           detector.handleData(str.getBytes(), 0, str.getBytes().length);
           detector.dataEnd();
           String encoding = detector.getDetectedCharset(); 

           // Reset must follow getDetectedCharset, or the next call would add its bytes to this
           // one's state.
           detector.reset();

           // The detected charset applies only to the three listed station ids. Every other
           // station, and any case where detection returns null, takes the cp1252 to cp1251
           // branch.
           if(encoding != null
                   && radioStation != null 
                   && (radioStation.getId().equals("02E5F3")
                       || radioStation.getId().equals("01252E")
                       || radioStation.getId().equals("0248A0"))) {
                return new String(str.getBytes(encoding), "UTF-8");
           } else {
                return new String(str.getBytes("cp1252"), "cp1251");
           }
        }
        return str;
    }
    
    /**
     * @param object - мета данные (массив строк).
     * @return общую информацию о радиотрансляции: название и битрейт.
     */
    public static Map<String, String> getTags(Object object) {
        // Stays null unless the object is a String array. An array with no matches gives an empty
        // map.
        Map<String, String> result = null;
        if(object != null) {
            if(object instanceof String[]) {
                String[] meta = (String[]) object;
                result = new HashMap<String, String>();

                Matcher matcher;
                for(String str : meta) {
                    matcher = PATERN_FOR_RADIO_NAME.matcher(str);
                    // When a key appears several times, the last match wins.
                    while(matcher.find()) 
                        result.put(RADIO_NAME, matcher.group(1));
                    matcher = PATERN_FOR_BITRATE.matcher(str);
                    while(matcher.find()) 
                        result.put(BITRATE, matcher.group(1));
                }
            }
        }
        return result;
    }
    
    /**
     * Returns null for non-String input or when no non-empty StreamTitle is found. Otherwise
     * returns the last title in the string, trimmed.
     */
    public static String getTitle(Object object, IRadioStation radioStation) {
        String result = null;
        if(object != null) {
            if(object instanceof String) {
                String title = (String) object;
                String res = "";
                try {
                    Matcher matcher = PATERN_FOR_TITLE.matcher(title);
                    while (matcher.find()) {
                        res = matcher.group(1);
                    }
                    if(!StringUtils.isEmpty(res)) {
                        result = decodeString(res, radioStation).trim();
                    }
                } catch (UnsupportedEncodingException e) {
                    // On a charset failure the error is logged and null is returned.
                    Log.e("myLog", e.getMessage());
                }
            }
        }
        return result;
    }  
}
