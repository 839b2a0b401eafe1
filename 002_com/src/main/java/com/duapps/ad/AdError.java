/*
 * Defines the error values handed to ad listeners, each pairing a numeric code with a readable
 * message. Codes in the 1000s cover network and no-fill failures, and codes in the 2000s cover
 * server and internal failures.
 */
package com.duapps.ad;

/**
 * 广告错误信息
 */
public class AdError {
    public static final int NETWORK_ERROR_CODE = 1000;
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final int SERVER_ERROR_CODE = 2000;
    public static final int INTERNAL_ERROR_CODE = 2001;

    public static final AdError NETWORK_ERROR = new AdError(NETWORK_ERROR_CODE, "Network Error");
    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No Fill");
    public static final AdError SERVER_ERROR = new AdError(SERVER_ERROR_CODE, "Server Error");
    public static final AdError INTERNAL_ERROR = new AdError(INTERNAL_ERROR_CODE, "Internal Error");
    /**
     * Same instance as INTERNAL_ERROR, not a separate object, so a reference comparison against
     * either one matches.
     */
    public static final AdError DEFAULT_ERROR = INTERNAL_ERROR;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
