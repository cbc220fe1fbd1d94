package lannotro.tagmanager.sdk.event;

import android.content.Context;
import android.location.Location;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagmanager.sdk.TagConstants;
import lannotro.tagmanager.sdk.TagSyncEvent;
import lannotro.tagmanager.sdk.exception.MissingRequiredParamsException;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.misc.ParamsJson;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON-RPC 2.0 "syncEvent" request body for one TagSyncEvent. Subclasses override the
 * params and device data steps and keep the same envelope.
 */
public class SyncEventDeviceInfoBuilder implements DeviceInfoBuilder{
	
	/**
	 * 14 digits: four for the year, then two each for month, day, hour, minute and second, with no
	 * separators.
	 */
	private static final String DATE_FORMAT = "yyyyMMddHHmmss";
	
	public SyncEventDeviceInfoBuilder() {
		
	}

	@Override
	public String build(Context context, TagSyncEvent event) {
		String requestBody = "";
		try {
			ParamsJson jroot = new MyParamsJson();
			jroot.putRequired(JsonKeyword.JSON_VERSION, "2.0");
			jroot.putRequired(JsonKeyword.METHOD, TagConstants.Method.SYNC_EVENT);			
			// The application context is passed down so device lookups never keep the caller's
			// possibly short-lived context.
			jroot.putRequired(JsonKeyword.PARAMS, buildParamsJson(context.getApplicationContext(), event));
			// A new random UUID is drawn for every request body.
			jroot.putRequired(JsonKeyword.ID, UUID.randomUUID().toString());
			requestBody = jroot.getJsonObject().toString();
		} catch (JSONException e) {
			Logger.e("This must a fatal exception: " + e.getMessage(), e);
		}
		return requestBody;
	}
	
	/**
	 * Builds the request's parameters JSON object.
	 * The request params JSON object contains all the information about
	 * the event that are available at the event device. 
	 * 
	 * @param appContext  The application context
	 * @param event  The event
	 * @return The parameter JSONObject for sync event request
	 * @throws MissingRequiredParamsException In case of missing required param
	 */
	protected JSONObject buildParamsJson(Context appContext, TagSyncEvent event) throws MissingRequiredParamsException, JSONException {
		ParamsJson jObj = new MyParamsJson();
		DeviceInfoManager di = DeviceInfoManager.getDeviceInfoManager(appContext);
		jObj.putRequired(ParamKeyword.SITE_ID, SdkPreferences.getSiteId());
		jObj.putRequired(ParamKeyword.VERSION, "1.0.0");
		jObj.putRequired(ParamKeyword.APP_ID, di.getPackageName());
		jObj.putRequired(ParamKeyword.EVENTS, new JSONArray(event.getEvents()));
		jObj.putRequired(ParamKeyword.EVENT_GROUP, event.getGroup());
		jObj.putRequired(ParamKeyword.DEVICE_DATA, buildDeviceDataJson(appContext));
		// Event time is sent as a GMT string, not as epoch milliseconds.
		jObj.putRequired(ParamKeyword.EVENT_TIME, toTimeString(event.getEventTime()));
		jObj.putRequired(ParamKeyword.APP_INFO, buildAppInfoJson(appContext));
		jObj.put(ParamKeyword.EVENT_DATA, new JSONObject(event.getExtras()));
		return jObj.getJsonObject();
	}
	
	/**
	 * Builds the event "deviceData" JSON object.
	 * The deviceData JSON object object contains all information 
	 * about the device.
	 * 
	 *  
	 * @param appContext The application context
	 * @return the deviceData JSONObject 
	 * @throws MissingRequiredParamsException In case of missing required param
	 */
	protected JSONObject buildDeviceDataJson(Context appContext) throws MissingRequiredParamsException, JSONException {
		ParamsJson jObj = new MyParamsJson();
		DeviceInfoManager di = DeviceInfoManager.getDeviceInfoManager(appContext);
		jObj.put(DeviceDataKeyword.IP, di.getIpAddress());
		jObj.put(DeviceDataKeyword.CONNECTION_TYPE, di.getConnectionType());
		jObj.put(DeviceDataKeyword.CARRIER, di.getCarrier());
		// With no known location this is an empty object.
		jObj.put(DeviceDataKeyword.LOCATION, buildLocationJson(appContext));
		jObj.put(DeviceDataKeyword.OS, di.getAndroidVersion());
		jObj.put(DeviceDataKeyword.HARDWARE, di.getManufactureAndModel());
		jObj.put(DeviceDataKeyword.LANG, di.getLanguage());
		
		jObj.putRequired(DeviceDataKeyword.ID, SdkPreferences.getAdvertisingId());
		jObj.putRequired(DeviceDataKeyword.DO_NOT_TRACK, SdkPreferences.isLimitAdTrackingEnabled());
		return jObj.getJsonObject();
	}
	
	/**
	 * Builds the event "location" JSON object.
	 * The location JSON object contains all information 
	 * about the device location
	 * 
	 *  
	 * @param appContext The application context
	 * @return the location JSONObject 
	 * @throws MissingRequiredParamsException In case of missing required param
	 */
	protected JSONObject buildLocationJson(Context appContext) throws MissingRequiredParamsException, JSONException {
		ParamsJson jObj = new MyParamsJson();
		DeviceInfoManager di = DeviceInfoManager.getDeviceInfoManager(appContext);
	    Location location = di.getLastLocation();		
	    // Location info
	    if (location != null)
    	{
    	    Logger.e("Request will have location"); 
    	    jObj.put(LocationKeyword.LATITUDE, location.getLatitude());
    		jObj.put(LocationKeyword.LONGITUDE, location.getLongitude());
    		jObj.put(LocationKeyword.ACCURACY, location.getAccuracy());
    		jObj.put(LocationKeyword.TIMESTAMP, toTimeString(location.getTime()));    		
    	}
    	else
    	{
    		Logger.e("No location found");
    	}
		return jObj.getJsonObject();
	}
	
	/**
	 * Builds the event "appInfo" JSON object.
	 * The appInfo JSON object contains all of the information that 
	 * are captured by the sdk
	 * 
	 *  
	 * @param appContext  The application context
	 * @return the appInfo JSONObject 
	 * @throws MissingRequiredParamsException In case of missing required param
	 */
	protected JSONObject buildAppInfoJson(Context appContext) throws MissingRequiredParamsException, JSONException {
		ParamsJson jObj = new MyParamsJson();
		DeviceInfoManager di = DeviceInfoManager.getDeviceInfoManager(appContext);			
		// Install time is looked up for this app's own package name.
		jObj.put(AppInfoKeyword.APP_INSTALL_TIME, toTimeString(di.getPackageInstalledTime(di.getPackageName())));
		jObj.put(AppInfoKeyword.GP_INSTALL_REFERRER, SdkPreferences.getInstallReferrer());
		return jObj.getJsonObject();
	}
	
	/**
	 * Creates a new formatter on each call because SimpleDateFormat holds mutable state and must
	 * not be shared across threads.
	 */
	protected static String toTimeString(long milliseconds) {
		DateFormat df = new SimpleDateFormat(DATE_FORMAT);
		// Without this the string follows the device time zone, so the same instant would read
		// differently on different devices.
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date(milliseconds));
	}
	
	/**
	 * Value rule for this builder's JSON: null, "", an empty MyParamsJson and a JSONObject with no
	 * keys fail. Every other non-null value passes, including 0, false and an empty JSONArray.
	 */
	static class MyParamsJson extends ParamsJson {
		@Override
		public boolean isValid(Object value) {
			if (value != null) {
				if (value instanceof String) {
					return ((String)value).length() != 0;
				}
				else if (value instanceof MyParamsJson) {
					return !((MyParamsJson)value).isEmpty();
				}
				else if (value instanceof JSONObject) {
					return ((JSONObject)value).length() != 0;
				}
				else {
					return true;
				}
			}
			return false;
		}
	}		
	
	/**
	 * Keys of the params object. Changing a value changes the field names in every request body.
	 */
	static final class ParamKeyword {
		/**
		 * Unique client site id
		 */
		static final String SITE_ID = "siteId";
		/**
		 * Version number of this data model
		 */
		static final String VERSION = "version";
		/**
		 * Unique application id
		 */
		static final String APP_ID = "appId";
		/**
		 * Event data JSON object
		 */
		static final String EVENTS = "events";
		/**
		 * Event group keyword
		 */
		static final String EVENT_GROUP = "eventGroup";
		/**
		 * Device data JSON object
		 */
		static final String DEVICE_DATA = "deviceData";
		/**
		 * Event timestamp
		 */
		static final String EVENT_TIME = "eventTime";
		/**
		 * Application Data JSON object
		 */
		static final String APP_INFO = "appInfo";		
		/**
		 * Event data JSON object
		 */
		static final String EVENT_DATA = "eventData";
		
		/**
		 * Throws so that even reflective construction fails, because the class only holds
		 * constants.
		 */
		private ParamKeyword() {
			throw new AssertionError("ParamKeyword can't be instantiated!");
		}
	}	
	
	/**
	 * Keys inside the deviceData object.
	 */
	static final class DeviceDataKeyword {
		/**
		 * Client device's ip address
		 */
		static final String IP = "ip";
		/**
		 * Capture of connection type for given device 
		 */
		static final String CONNECTION_TYPE = "connectionType";
		/**
		 * Capture of cell carrier and mobile country code
		 */
		static final String CARRIER = "carrier";
		/**
		 * Capture of device's location information
		 */
		static final String LOCATION = "location";
		/**
		 * Capture OS info
		 */
		static final String OS = "os";
		/**
		 * Capture Hardware info
		 */
		static final String HARDWARE = "hardware";
		/**
		 * Client device's language information
		 */
		static final String LANG = "lang";
		/**
		 * Platform-specific unique device identifier
		 */
		static final String ID = "id";
		/**
		 * Limit Ad Tracking is On / Off
		 */
		static final String DO_NOT_TRACK = "dnt";
		
		private DeviceDataKeyword() {
			throw new AssertionError("DeviceDataKeyword can't be instantiated!");
		}
	}
	
	/**
	 * Keys inside the location object, which is nested in deviceData.
	 */
	static final class LocationKeyword {
		/**
		 * The latitude of the physical location
		 */
		static final String LATITUDE = "latitude";
		/**
		 * The longitude of the physical location
		 */
		static final String LONGITUDE = "longitude";
		/**
		 * The accuracy of the physical location
		 */
		static final String ACCURACY = "accuracy";
		/**
		 * The timestamp 
		 */
		static final String TIMESTAMP = "timestamp";
		
		private LocationKeyword() {
			throw new AssertionError("LocationKeyword can't be instantiated!");
		}
	}
	
	/**
	 * Keys inside the appInfo object.
	 */
	static final class AppInfoKeyword {
		/**
		 * App install time for given application
		 */
		static final String APP_INSTALL_TIME = "appInstallTime";
		/**
		 * Information received from Google Play Referrer
		 */
		static final String GP_INSTALL_REFERRER = "gpInstallReferer";
		
		private AppInfoKeyword() {
			throw new AssertionError("LocationKeyword can't be instantiated!");
		}
	}
	
	/**
	 * Keys of the JSON-RPC 2.0 envelope shared by every request built here.
	 */
	static final class JsonKeyword {
		/**
		 * The identifier established by the Client that is to contain a String, 
		 * Number, or NULL value if included. If it is not included, it is assumed
		 * to be a notification. The value should be NULL when errors are detected in parsing 
		 * the request.
		 */
		static final String ID = "id";
		/**
		 * A String specifying the version of the JSON-RPC protocol. MUST be exactly "2.0"
		 */
		static final String JSON_VERSION = "jsonrpc";
		/**
		 * A String containing the name of the method to be invoked
		 */
		static final String METHOD = "method";
		/**
		 * A Structured value that holds the parameter values to be used
		 * during the invocation of the method. This member MAY be omitted.
		 */
		static final String PARAMS = "params";
		
		private JsonKeyword() {
			throw new AssertionError("JsonKeyword can't be instantiated!");
		}
	}

}
