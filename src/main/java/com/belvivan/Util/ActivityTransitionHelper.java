/*
 * Chooses and applies activity enter and exit animations: sideways slides that mirror for
 * right-to-left layouts, a bottom-to-top slide for a fixed set of details and player activities,
 * and a fade. The bottom-to-top case is recognised from an intent extra or from the target class
 * name suffix. The right-to-left case comes from the layout direction or a stored language code.
 * Every animation goes through overrideTransition, which uses the per-activity override API on
 * Android 14 and later and the pending-transition call before that, swallowing any failure.
 */
package com.belvivan.Util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.belvivan.R;

import java.util.Locale;

public final class ActivityTransitionHelper {

    /**
     * Intent extra key read only by isTransitionDisabled; callers decide what to skip when it is
     * true.
     */
    public static final String EXTRA_DISABLE_TRANSITION = "extra_disable_activity_transition";
    /**
     * Intent extra that forces the bottom-to-top open animation even when the target class name
     * does not match.
     */
    public static final String EXTRA_BOTTOM_TO_TOP = "extra_bottom_to_top_transition";

    private ActivityTransitionHelper() {
    }

    public static boolean isRtl(Context context) {
        if (context == null) {
            return false;
        }

        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return true;
        }

        // Consulted only when the configuration reports left-to-right; the code is lower-cased
        // first, so a stored "AR" also yields true.
        String language = PreferenceManager.getLanguage(context);
        if (language == null) {
            return false;
        }

        String normalized = language.toLowerCase(Locale.ROOT);
        return normalized.equals("ar")
                || normalized.equals("fa")
                || normalized.equals("ur")
                || normalized.equals("he");
    }

    public static boolean isBottomToTopActivity(Class<?> activityClass) {
        return activityClass != null && isBottomToTopActivityName(activityClass.getName());
    }

    public static boolean isBottomToTopActivityName(String activityClassName) {
        if (activityClassName == null) {
            return false;
        }
        // Matching is by suffix of the fully qualified name, so
        // "com.belvivan.x.PlayerLiveActivity" matches, as would any class whose name ends the same
        // way.
        return activityClassName.endsWith("DetailsMovieActivity")
                || activityClassName.endsWith("DetailsSeriesActivity")
                || activityClassName.endsWith("PlayerMovieActivity")
                || activityClassName.endsWith("PlayerLiveActivity")
                || activityClassName.endsWith("PlayerEpisodesActivity")
                || activityClassName.endsWith("PlayerSingleURLActivity");
    }

    public static boolean isBottomToTopIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // The explicit extra wins; otherwise the target class decides, and an intent with no
        // explicit component yields false.
        if (intent.getBooleanExtra(EXTRA_BOTTOM_TO_TOP, false)) {
            return true;
        }
        ComponentName component = intent.getComponent();
        return component != null && isBottomToTopActivityName(component.getClassName());
    }

    public static void setupWindowAnimations(Activity activity) {
        if (activity == null) {
            return;
        }

        // Bottom-to-top activities get their open slide applied here; other activities keep
        // whatever open animation their starter chose.
        boolean useBottomToTopTransition = isBottomToTopActivity(activity.getClass());
        if (useBottomToTopTransition) {
            applyBottomToTopOpenTransition(activity);
        }

        // On Android 14 and later the close animation is registered up front, so it plays when the
        // activity later finishes without another call; below that this method sets no close
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int enterAnimation = useBottomToTopTransition
                    ? R.anim.activity_top_to_bottom_enter
                    : (isRtl(activity) ? R.anim.activity_close_enter_rtl : R.anim.activity_close_enter);
            int exitAnimation = useBottomToTopTransition
                    ? R.anim.activity_top_to_bottom_exit
                    : (isRtl(activity) ? R.anim.activity_close_exit_rtl : R.anim.activity_close_exit);
            try {
                activity.overrideActivityTransition(
                        Activity.OVERRIDE_TRANSITION_CLOSE,
                        enterAnimation,
                        exitAnimation);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void applyOpenTransition(Activity activity, Intent intent) {
        if (activity == null) {
            return;
        }
        // A null intent counts as not bottom-to-top and falls through to the sideways open.
        if (isBottomToTopIntent(intent)) {
            applyBottomToTopOpenTransition(activity);
        } else {
            applyOpenTransition(activity);
        }
    }

    public static void applyOpenTransition(Activity activity) {
        if (activity == null) {
            return;
        }
        boolean rtl = isRtl(activity);
        overrideTransition(
                activity,
                true,
                rtl ? R.anim.activity_open_enter_rtl : R.anim.activity_open_enter,
                rtl ? R.anim.activity_open_exit_rtl : R.anim.activity_open_exit
        );
    }

    public static void applyBottomToTopOpenTransition(Activity activity) {
        if (activity == null) {
            return;
        }
        overrideTransition(
                activity,
                true,
                R.anim.activity_bottom_to_top_enter,
                R.anim.activity_bottom_to_top_exit
        );
    }

    public static void applyBottomToTopCloseTransition(Activity activity) {
        if (activity == null) {
            return;
        }
        // open is false so that on Android 14+ the close slot is overridden; below that the flag
        // has no effect.
        overrideTransition(
                activity,
                false,
                R.anim.activity_top_to_bottom_enter,
                R.anim.activity_top_to_bottom_exit
        );
    }

    public static void applyCloseTransition(Activity activity) {
        if (activity == null) {
            return;
        }
        // Bottom-to-top activities close by sliding back down, whatever the layout direction.
        if (isBottomToTopActivity(activity.getClass())) {
            applyBottomToTopCloseTransition(activity);
            return;
        }
        boolean rtl = isRtl(activity);
        overrideTransition(
                activity,
                false,
                rtl ? R.anim.activity_close_enter_rtl : R.anim.activity_close_enter,
                rtl ? R.anim.activity_close_exit_rtl : R.anim.activity_close_exit
        );
    }

    public static void applyFadeTransition(Activity activity) {
        if (activity == null) {
            return;
        }
        overrideTransition(
                activity,
                true,
                R.anim.activity_fade_in,
                R.anim.activity_fade_out
        );
    }

    /**
     * The open flag picks OVERRIDE_TRANSITION_OPEN or OVERRIDE_TRANSITION_CLOSE only on Android
     * 14+; overridePendingTransition ignores it. Any Throwable, including a NullPointerException
     * from a null activity, is swallowed, so no caller ever sees an exception from here.
     */
    public static void overrideTransition(Activity activity, boolean open, int enterAnimation, int exitAnimation) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                activity.overrideActivityTransition(
                        open ? Activity.OVERRIDE_TRANSITION_OPEN : Activity.OVERRIDE_TRANSITION_CLOSE,
                        enterAnimation,
                        exitAnimation);
            } else {
                activity.overridePendingTransition(enterAnimation, exitAnimation);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null intents and intents without the extra both report false.
     */
    public static boolean isTransitionDisabled(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_DISABLE_TRANSITION, false);
    }
}
