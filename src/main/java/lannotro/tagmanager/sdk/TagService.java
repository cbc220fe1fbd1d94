package lannotro.tagmanager.sdk;

import com.octo.android.robospice.UncachedSpiceService;

/**
 * The service that runs the sync requests; nothing is cached.
 */
public class TagService extends UncachedSpiceService {
}
