/*
 * Holds the lpd_id string read from a JSON object; a missing key throws JSONException.
 */
package ru.telvetro.sdk.loader.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdResponse {
    public String id;

    public UserIdResponse(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getString("lpd_id");
    }
}
