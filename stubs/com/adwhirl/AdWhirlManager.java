/*
 * Stand-in for the AdWhirl SDK's settings.
 */
package com.adwhirl;

public class AdWhirlManager {
    /**
     * Ignores the timeout, which AdWhirl uses as its cached config's lifetime.
     */
    public static void setConfigExpireTimeout(long timeout) {
    }
}
