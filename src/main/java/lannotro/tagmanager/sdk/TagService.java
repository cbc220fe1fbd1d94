package lannotro.tagmanager.sdk;

import android.content.Context;

import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.octo.android.robospice.networkstate.NetworkStateChecker;

/**
 * The service that runs the sync requests; nothing is cached.
 */
public class TagService extends UncachedSpiceService {

    /**
     * SyncEventSpiceRequest checks the connection itself and reports NO_NETWORK, so every
     * request is let through to it.
     */
    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        return new DefaultNetworkStateChecker() {
            @Override
            public boolean isNetworkAvailable(Context context) {
                return true;
            }
        };
    }
}
