/*
 * Process-wide singleton that makes one blocking HTTP GET to the ads endpoint for each getAds call
 * and maps the JSON "data" object into an AdsApp. A reply with an "error" key becomes an
 * AdsException. Network and parse failures yield null instead, so callers must handle both
 * outcomes.
 */
package com.symedor.ads;

import com.ixdalio.radiocent.impl.utils.URLHolder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsManagementService {

    private static AdsManagementService instance;

    private OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Base address; getAds appends the endpoint path to it.
     */
    private String ADS_SERVER_URL = "https://203.0.113.10:8080";

    /**
     * Double-checked creation: the lock is taken only while no instance exists, and the check is
     * repeated inside it so two racing threads create one object.
     */
    public static AdsManagementService getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (AdsManagementService.class) {
                if (instance != null) {
                    return instance;
                } else {
                    instance = new AdsManagementService();
                    return instance;
                }
            }
        }
    }

    public AdsApp getAds() throws AdsException {
        // The full endpoint string is passed through URLHolder.local, and its result becomes the
        // request URL.
        String url = URLHolder.local(ADS_SERVER_URL + "/api/ads/v1/ads");
        Request request = new Request.Builder()
                .url(url)
                .build();
        AdsApp result = null;
        if (request != null) {
            try {

                // execute() blocks until the reply arrives, so getAds must not be called on the
                // main thread.
                Response response = okHttpClient.newCall(request).execute();
                String data = response.body().string();
                JSONObject dataObj = new JSONObject(data);
                // Checked before reading "data", so an error reply raises AdsException rather than
                // failing on a missing key.
                checkError(dataObj);

                JSONObject appObj = dataObj.getJSONObject("data");

                String name = appObj.getString("name");
                String description = appObj.getString("description");
                BigDecimal cost = new BigDecimal(appObj.getString("cost"));
                String icon = appObj.getString("icon");
                String pack = appObj.getString("pack");
                // Every field is read with getString, so any missing key throws JSONException and
                // getAds returns null.
                String appUrl = appObj.getString("url");
                result = new AdsApp(name, description, cost, icon, pack, appUrl);

            } catch (JSONException | IOException e) {
                //NOP
            }
        }
        // Null when the request or JSON parsing failed; a server-reported error has already thrown
        // by this point.
        return result;
    }

    /**
     * Only the presence of the key counts; its value is ignored.
     */
    private void checkError(JSONObject data) throws AdsException {
        if (data.has("error"))
            throw new AdsException();
    }


}
