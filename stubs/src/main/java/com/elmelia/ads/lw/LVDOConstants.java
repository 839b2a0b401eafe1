/*
 * Stand-in for the Elmelia ("LVDO") mediation host's constants: the error codes adapters report.
 */
package com.elmelia.ads.lw;

public class LVDOConstants {

    public enum LVDOErrorCode {
        NETWORK_ERROR,
        NO_FILL,
        INTERNAL_ERROR
    }
}
