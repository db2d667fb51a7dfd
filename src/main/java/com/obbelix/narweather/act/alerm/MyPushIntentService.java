/*
 * Receives push messages from the Umeng SDK, parses the JSON in the "body" extra into a UMessage,
 * reports it to UTrack as clicked and logs its custom payload, title and text.
 */
package com.obbelix.narweather.act.alerm;

import android.content.Context;
import android.content.Intent;

import com.obbelix.narweather.utils.MUtils;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		String message = intent.getStringExtra("body");
		try {
			UMessage msg = new UMessage(new JSONObject(message));
			UTrack.getInstance(context).trackMsgClick(msg);
			MUtils.logD(getClass(), "Get message: " + message);
			MUtils.logD(getClass(), "Custom: " + msg.custom);
			MUtils.logD(getClass(), "Title: " + msg.title);
			MUtils.logD(getClass(), "Text: " + msg.text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
