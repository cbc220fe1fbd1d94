package lannotro.tagmanager.sdk;

/**
 * Why a request did not reach the Tag Manager server; sent as the "errorCode" extra.
 */
public enum TagErrorCode {
    NO_NETWORK,
    SERVER_ERROR,
    UNEXPECTED_ERROR
}
