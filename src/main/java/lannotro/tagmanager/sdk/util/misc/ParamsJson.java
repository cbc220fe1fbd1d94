package lannotro.tagmanager.sdk.util.misc;

import lannotro.tagmanager.sdk.exception.MissingRequiredParamsException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object that takes only the values its subclass finds valid.
 */
public abstract class ParamsJson {
    private final JSONObject json = new JSONObject();

    public abstract boolean isValid(Object value);

    /**
     * Puts the value when it is valid and leaves the key out otherwise.
     */
    public void put(String key, Object value) throws JSONException {
        if (isValid(value)) {
            json.put(key, toJsonValue(value));
        }
    }

    /**
     * @throws MissingRequiredParamsException when the value is not valid
     */
    public void putRequired(String key, Object value) throws JSONException {
        if (!isValid(value)) {
            throw new MissingRequiredParamsException(key);
        }
        json.put(key, toJsonValue(value));
    }

    public JSONObject getJsonObject() {
        return json;
    }

    public boolean isEmpty() {
        return json.length() == 0;
    }

    private static Object toJsonValue(Object value) {
        return (value instanceof ParamsJson) ? ((ParamsJson) value).getJsonObject() : value;
    }
}
