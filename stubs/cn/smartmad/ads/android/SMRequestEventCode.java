/*
 * Stand-in for the SmartMAD SDK's request result codes.
 */
package cn.smartmad.ads.android;

public enum SMRequestEventCode {
    SUCCESS, FAILED
}
