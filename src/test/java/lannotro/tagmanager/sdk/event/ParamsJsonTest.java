/*
 * Checks MyParamsJson's filtering: of seven plain puts of empty, null, zero, false or
 * empty-container values plus one required nested params, only four keys reach the JSON, and
 * putRequired rejects an empty string.
 */
package lannotro.tagmanager.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import lannotro.tagmanager.sdk.exception.MissingRequiredParamsException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamsJsonTest {

    @Test
    public void onlyValidValuesGoIn() throws Exception {
        SyncEventDeviceInfoBuilder.MyParamsJson params = new SyncEventDeviceInfoBuilder.MyParamsJson();
        SyncEventDeviceInfoBuilder.MyParamsJson nested = new SyncEventDeviceInfoBuilder.MyParamsJson();
        assertTrue(params.isEmpty());

        params.put("empty", "");
        params.put("none", null);
        params.put("noKeys", new JSONObject());
        params.put("emptyParams", nested);
        params.put("zero", 0);
        params.put("no", false);
        params.put("list", new JSONArray());
        nested.put("lang", "en");
        params.putRequired("nested", nested);

        JSONObject json = params.getJsonObject();
        // Four keys survive, and nested keeps the lang value added to it after the earlier put.
        assertEquals(4, json.length());
        assertEquals("en", json.getJSONObject("nested").getString("lang"));
        // An empty required value throws MissingRequiredParamsException, and its message names the
        // key, here siteId.
        MissingRequiredParamsException missing = assertThrows(MissingRequiredParamsException.class,
                () -> params.putRequired("siteId", ""));
        assertTrue(missing.getMessage().contains("siteId"));
    }
}
