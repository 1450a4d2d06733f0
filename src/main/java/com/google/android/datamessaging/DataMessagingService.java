package com.google.android.datamessaging;

import android.content.Intent;

/**
 * The intents of the data messaging service that its clients receive.
 */
public class DataMessagingService {
    /**
     * The push messaging registration result that reports an error to the app whose category it
     * carries, like the result broadcasts of PushMessagingRegistrar.
     */
    public static Intent createPushMessagingRegistrationErrorIntent(String category,
            String error) {
        Intent intent = new Intent("android.intent.action.push_message_reg_result");
        intent.addCategory(category);
        intent.putExtra("android.intent.extra.push_message_reg_error", error);
        return intent;
    }
}
