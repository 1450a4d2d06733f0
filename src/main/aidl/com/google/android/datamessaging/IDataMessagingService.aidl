package com.google.android.datamessaging;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Data messages to other devices and push messaging registration, bound by the action of this
 * interface's name.
 */
interface IDataMessagingService {
    void sendMessage(String to, in Intent data);
    void registerForPushMessaging(in PendingIntent pendingIntent, String developerId, in Map extraParams);
    void unregisterForPushMessaging(in PendingIntent pendingIntent);
}
