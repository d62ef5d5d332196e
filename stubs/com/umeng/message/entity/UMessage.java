// Stand-in for the Umeng push SDK's UMessage; the SDK is served by no registry reachable here.
// A message is JSON of this form (Umeng-like):
//   {"display_type": "notification" or "custom",
//    "body": {"title": "...", "text": "...", "custom": "..."}}
// display_type and the body object are required; title, text and custom default to "".
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

    public String display_type;
    public String title;
    public String text;
    public String custom;

    /** Throws JSONException when display_type or the body object is missing. */
    public UMessage(JSONObject json) throws JSONException {
        display_type = json.getString("display_type");
        JSONObject body = json.getJSONObject("body");
        title = body.optString("title", "");
        text = body.optString("text", "");
        custom = body.optString("custom", "");
    }
}
