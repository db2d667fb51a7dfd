// Stand-in for Umeng's push SDK: a push message read from its JSON. title, text and custom come
// from the "body" object when the message has one, otherwise from the top level.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {
    public String title;
    public String text;
    public String custom;

    public UMessage(JSONObject message) throws JSONException {
        JSONObject body = message.has("body") ? message.getJSONObject("body") : message;
        title = body.optString("title", null);
        text = body.optString("text", null);
        custom = body.optString("custom", null);
    }
}
