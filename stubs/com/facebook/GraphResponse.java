// Stand-in for the Facebook SDK, which can't be had here: the answer to a stand-in
// graph request, either a profile or an error message.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** The profile asked for, or null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        if (error != null) {
            return "{GraphResponse error: " + error + "}";
        }
        return "{GraphResponse: " + jsonObject + "}";
    }
}
