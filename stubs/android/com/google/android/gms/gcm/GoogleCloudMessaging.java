// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging, written for this project; holds
// only the constant the project uses.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
