package com.obvabex.ota;

/**
 * The app's name for the SDK's log, com.obvabex.gattsdk.utils.LogUtils.
 */
public class LogUtils extends com.obvabex.gattsdk.utils.LogUtils {
}
