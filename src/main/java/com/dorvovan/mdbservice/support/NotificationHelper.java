/*
 * Holds a NotificationManager for cancelling notifications and creates high-importance channels;
 * getInstance builds one instance lazily from the App context.
 */
package com.dorvovan.mdbservice.support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dorvovan.mdbservice.App;

public class NotificationHelper {

    private static NotificationHelper instance;
    private static NotificationManager notificationManager;

    /**
     * The manager is static, so building another instance replaces it for all of them.
     */
    public NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper(App.getAppContext());
        }
        return instance;
    }

    public void cancelNotification(int notificationId) {
        // Does nothing if the system returned no manager.
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Gets its own manager from the App context instead of the static field, so it does not depend
     * on the constructor's context.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public void createChannel(String channelId, String channelName) {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

        NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(channel);
    }
}
