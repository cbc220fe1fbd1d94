/*
 * Builds the JSON-RPC 2.0 request body for the get-events method. build wraps the overridden
 * buildParamsJson, which calls the overridden buildDeviceDataJson, so only site, version, package
 * and advertising-id data is sent.
 */
package lannotro.tagmanager.sdk.event;

import android.content.Context;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagmanager.sdk.TagConstants;
import lannotro.tagmanager.sdk.TagSyncEvent;
import lannotro.tagmanager.sdk.exception.MissingRequiredParamsException;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.misc.ParamsJson;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEventDeviceInfoBuilder extends SyncEventDeviceInfoBuilder {
	
	@Override
	public String build(Context context, TagSyncEvent event) {
		// Stays empty if a JSONException is caught, so callers get an empty string rather than
		// null.
		String requestBody = "";
		try {
			ParamsJson jroot = new MyParamsJson();
			jroot.putRequired(JsonKeyword.JSON_VERSION, "2.0");
			jroot.putRequired(JsonKeyword.METHOD, TagConstants.Method.GET_EVENTS);			
			jroot.putRequired(JsonKeyword.PARAMS, buildParamsJson(context.getApplicationContext(), event));
			// A fresh random id on each call, so two builds of the same event differ.
			jroot.putRequired(JsonKeyword.ID, UUID.randomUUID().toString());
			requestBody = jroot.getJsonObject().toString();
		} catch (JSONException e) {
			Logger.e("This must a fatal exception: " + e.getMessage(), e);
		}
		return requestBody;
	}
	
	/**
	 * Unlike the superclass, adds no events, group, event time, app info or extras.
	 */
	@Override
	protected JSONObject buildParamsJson(Context appContext, TagSyncEvent event) throws MissingRequiredParamsException, JSONException {
		ParamsJson jObj = new MyParamsJson();
		DeviceInfoManager di = DeviceInfoManager.getDeviceInfoManager(appContext);
		jObj.putRequired(ParamKeyword.SITE_ID, SdkPreferences.getSiteId());
		jObj.putRequired(ParamKeyword.VERSION, "1.0.0");
		jObj.putRequired(ParamKeyword.APP_ID, di.getPackageName());
		jObj.putRequired(ParamKeyword.DEVICE_DATA, buildDeviceDataJson(appContext));
		return jObj.getJsonObject();
	}
	
	/**
	 * Sends only the advertising id, so the IP, network and location lookups are skipped.
	 */
	@Override
	protected JSONObject buildDeviceDataJson(Context appContext) throws MissingRequiredParamsException, JSONException {
		ParamsJson jObj = new MyParamsJson();		
		jObj.putRequired(DeviceDataKeyword.ID, SdkPreferences.getAdvertisingId());
		return jObj.getJsonObject();
	}

}
