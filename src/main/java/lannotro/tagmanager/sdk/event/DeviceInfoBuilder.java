/*
 * Contract for turning a context and sync event into a request body string.
 */
package lannotro.tagmanager.sdk.event;

import android.content.Context;

import lannotro.tagmanager.sdk.TagSyncEvent;

public interface DeviceInfoBuilder {
	public String build(Context context, TagSyncEvent event);
}
