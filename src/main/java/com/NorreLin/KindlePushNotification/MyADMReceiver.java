/*
 * Hands ADM broadcasts to MyADMMessageHandler by passing its class to the base receiver.
 */
package com.NorreLin.KindlePushNotification;

import com.amazon.device.messaging.ADMMessageReceiver;

public class MyADMReceiver extends ADMMessageReceiver {

    public MyADMReceiver() {
        super(MyADMMessageHandler.class);
    }
}
