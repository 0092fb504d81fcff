/*
 * Stand-in for the AppsFlyer SDK (not served by a registry).
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
