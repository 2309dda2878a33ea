// Stand-in for AppsFlyer's in-app event names (attribution service, see AppsFlyerLib).
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
