package lannotro.tagmanager.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
