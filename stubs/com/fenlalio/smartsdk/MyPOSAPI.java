// Stand-in for the myPOS terminal SDK's entry point, a device SDK that no registry here serves.
package com.fenlalio.smartsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class MyPOSAPI {
    /** Sends a copy of the intent, with its component set, to each receiver that resolves it. */
    public static void sendExplicitBroadcast(Context context, Intent intent) {
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Intent explicit = new Intent(intent);
            explicit.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            context.sendBroadcast(explicit);
        }
    }
}
