/*
 * Holds eight integer status constants and an array of them in ascending order.
 */
package com.duapps.ad.reward;

/**
 * 状态码
 */
public final class StatusCode {
    public static final int ONE   = 1;
    public static final int TWO   = 2;
    public static final int THREE = 3;
    public static final int FOUR  = 4;
    public static final int FIVE  = 5;
    public static final int SIX   = 6;
    public static final int SEVEN = 7;
    public static final int EIGHT = 8;

    private static final int[] VALUES = new int[] {
            ONE, TWO, THREE, FOUR,
            FIVE, SIX, SEVEN, EIGHT
    };

    public static int[] getValues() {
        // Returns a copy, so a caller that changes the array cannot alter the shared VALUES.
        return VALUES.clone();
    }
}
