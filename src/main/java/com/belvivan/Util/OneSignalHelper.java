package com.belvivan.Util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belvivan.R;
import com.belvivan.activity.NotificationsActivity;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.notifications.INotificationClickEvent;

import java.util.Map;

import org.json.JSONObject;

/**
 * Helper class for OneSignal push notifications.
 */
public class OneSignalHelper {
    private static final String TAG = "OneSignalHelper";

    /**
     * Fallback app id used when the resource is missing, empty or still a placeholder.
     */
    public static final String DEFAULT_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Initializes OneSignal.
     *
     * @param application The Application instance
     */
    public static void initialize(Application application) {
        // If reading the resource throws, rawAppId stays null and the default id is used below.
        String rawAppId = null;
        try {
            rawAppId = application.getString(R.string.onesignal_app_id);
        } catch (Exception ignored) {
            // Resource missing/misconfigured: fall back to default app id below.
        }

        try {
            String appId = rawAppId;
            // Null, blank or "xxxx"-containing ids count as unconfigured. Initialization still
            // proceeds with DEFAULT_APP_ID rather than being skipped.
            if (appId == null || appId.trim().isEmpty() || appId.contains("xxxx")) {
                appId = DEFAULT_APP_ID;
            }

            // Initialize OneSignal SDK
            OneSignal.initWithContext(application, appId);

            // Listen for notification click events for routing/action handling.
            OneSignal.getNotifications().addClickListener(event -> handleNotificationClick(application, event));

            // Log notifications that arrive while the app is in the foreground.
            OneSignal.getNotifications().addForegroundLifecycleListener(event -> {
                try {
                    if (event != null && event.getNotification() != null) {
                        Log.d(TAG, "Foreground push notification received: " + event.getNotification().getTitle());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in foreground notification listener", e);
                }
            });

            // Request notification permission by default.
            promptNotificationPermission(false);

            // Cache OneSignal IDs locally.
            try {
                // Observers catch ids assigned or changed later. The direct reads below cover ids
                // already known at startup, so both are needed. Blank ids are never stored, and
                // stored ids are trimmed.
                OneSignal.getUser().addObserver(state -> {
                    if (state == null || state.getCurrent() == null) return;
                    String osId = state.getCurrent().getOnesignalId();
                    if (osId != null && !osId.trim().isEmpty()) {
                        new SharedPref(application).setOnesignalId(osId.trim());
                    }
                });

                OneSignal.getUser().getPushSubscription().addObserver(state -> {
                    if (state == null || state.getCurrent() == null) return;
                    String subId = state.getCurrent().getId();
                    if (subId != null && !subId.trim().isEmpty()) {
                        new SharedPref(application).setPushSubscriptionId(subId.trim());
                    }
                });

                // Cache immediately if available.
                String osId = OneSignal.getUser().getOnesignalId();
                if (osId != null && !osId.trim().isEmpty()) {
                    new SharedPref(application).setOnesignalId(osId.trim());
                }
                String subId = OneSignal.getUser().getPushSubscription().getId();
                if (subId != null && !subId.trim().isEmpty()) {
                    new SharedPref(application).setPushSubscriptionId(subId.trim());
                }
            } catch (Exception e) {
                // A failure here only leaves the ids uncached. Initialization is still logged as
                // successful.
                Log.w(TAG, "Error attaching OneSignal state observers", e);
            }

            Log.i(TAG, "OneSignal initialized successfully with App ID: " + appId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize OneSignal", e);
        }
    }

    /**
     * Requests or shows fallback prompt for notification permission where supported.
     */
    public static void promptNotificationPermission(boolean fallbackToSettings) {
        try {
            // Continue.none() discards the result, so the outcome must be read later via
            // hasPermission().
            OneSignal.getNotifications().requestPermission(fallbackToSettings, Continue.none());
        } catch (Exception e) {
            Log.e(TAG, "Error requesting notification permission", e);
        }
    }

    /**
     * Returns whether push permission is currently enabled.
     */
    public static boolean hasPermission() {
        try {
            // Also returns false whenever the SDK call throws.
            return OneSignal.getNotifications().getPermission();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles notification click: opens the in-app notifications page when requested,
     * otherwise opens the launch URL if one is set.
     */
    private static void handleNotificationClick(Context context, INotificationClickEvent event) {
        // An "action" or "target" of "notifications" (any case) takes priority over the launch
        // URL. Nothing happens when the notification is null or no route applies.
        try {
            if (event.getNotification() == null) return;

            Log.d(TAG, "Notification clicked: " + event.getNotification().getTitle());

            // Support both "action" and "target" custom keys from backend.
            JSONObject additionalData = event.getNotification().getAdditionalData();
            if (additionalData != null) {
                String action = additionalData.optString("action", "");
                String target = additionalData.optString("target", "");
                if ("notifications".equalsIgnoreCase(action) || "notifications".equalsIgnoreCase(target)) {
                    Intent i = new Intent(context, NotificationsActivity.class);
                    // NEW_TASK is needed because the context is the Application. CLEAR_TOP reuses
                    // an existing instance on the stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                    return;
                }
            }

            String launchUrl = event.getNotification().getLaunchURL();
            if (launchUrl != null && !launchUrl.trim().isEmpty()) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The resolve check skips URLs that no installed activity handles, instead of
                // letting startActivity throw.
                if (i.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(i);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling notification click", e);
        }
    }

    /**
     * Logs in a user with the given external id.
     */
    public static void loginUser(String externalUserId) {
        // Null or blank ids are ignored. The id is trimmed before login, while the log shows the
        // raw value.
        if (externalUserId == null || externalUserId.trim().isEmpty()) return;
        try {
            OneSignal.login(externalUserId.trim());
            Log.d(TAG, "OneSignal user logged in: " + externalUserId);
        } catch (Exception e) {
            Log.e(TAG, "Error logging in OneSignal user", e);
        }
    }

    /**
     * Logs out the current OneSignal user context.
     */
    public static void logoutUser() {
        try {
            OneSignal.logout();
            Log.d(TAG, "OneSignal user logged out");
        } catch (Exception e) {
            Log.e(TAG, "Error logging out OneSignal user", e);
        }
    }

    /**
     * Sets a user tag.
     *
     * @param key Tag key
     * @param value Tag value
     */
    public static void sendTag(String key, String value) {
        try {
            // Key and value are passed unchecked. Any exception is only logged.
            OneSignal.getUser().addTag(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Error adding tag: " + key, e);
        }
    }

    /**
     * Sets multiple user tags.
     *
     * @param tags Map of tags
     */
    public static void sendTags(Map<String, String> tags) {
        try {
            OneSignal.getUser().addTags(tags);
        } catch (Exception e) {
            Log.e(TAG, "Error adding tags", e);
        }
    }

    /**
     * Deletes a user tag.
     *
     * @param key Tag key
     */
    public static void deleteTag(String key) {
        try {
            OneSignal.getUser().removeTag(key);
        } catch (Exception e) {
            Log.e(TAG, "Error removing tag: " + key, e);
        }
    }

    /**
     * Gets the current device's OneSignal ID.
     */
    public static String getOnesignalId() {
        try {
            // Returns null when the SDK call throws. It may also return null before an id is
            // assigned.
            return OneSignal.getUser().getOnesignalId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the OneSignal push subscription ID.
     */
    public static String getPushSubscriptionId() {
        try {
            return OneSignal.getUser().getPushSubscription().getId();
        } catch (Exception e) {
            return null;
        }
    }
}
