/*
 * Shows a small banner at the top of an activity's content view saying a movie was added to or
 * removed from favourites. The banner slides away on its own after a fixed delay, or sooner when
 * tapped. At most one banner is tracked at a time, through static weak references to the banner
 * view and its activity and one shared delayed dismiss task on a main-thread handler. show either
 * refreshes and re-times the banner already showing in the same activity, or removes any older one
 * and inflates a new one. scheduleDismiss and dismissToast share the pending task, and every path
 * that touches the shared fields runs on the main thread.
 */
package com.belvivan.Util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belvivan.R;

import java.lang.ref.WeakReference;

public class FavoriteUiHelper {

    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread whichever thread
     * scheduled it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Weak references, so these static fields never keep a banner or its activity from being
     * collected; get() can return null at any read.
     */
    private static WeakReference<View> sCurrentToastViewRef;
    private static WeakReference<Activity> sCurrentActivityRef;
    /**
     * The single queued dismiss task. It is replaced on every show and removed before any other
     * removal of the banner, so at most one is queued.
     */
    private static Runnable sPendingDismissRunnable;

    /**
     * Counted from the latest show call, because each call restarts the timer.
     */
    private static final long DISPLAY_DURATION_MS = 2500;

    public static void animateHeartButton(@Nullable View favButton) {
        // No animation on the heart button.
    }

    public static void show(@Nullable Activity activity, boolean added, @Nullable String movieName) {
        show(activity, added, movieName, null);
    }

    public static void show(@Nullable Activity activity, boolean added, @Nullable String movieName, @Nullable View anchorView) {
        // isFinishing is checked before the thread hop; isDestroyed is checked only after it, once
        // on the main thread.
        if (activity == null || activity.isFinishing()) return;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters show on the UI thread, which repeats every check there.
            activity.runOnUiThread(() -> show(activity, added, movieName, null));
            return;
        }
        if (activity.isDestroyed()) return;

        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;

        View existing = sCurrentToastViewRef != null ? sCurrentToastViewRef.get() : null;
        Activity existingActivity = sCurrentActivityRef != null ? sCurrentActivityRef.get() : null;

        // Reuse the toast that is already on screen in this activity
        if (existing != null && existingActivity == activity && existing.getParent() == root) {
            // A running exit animation would remove the banner at its end, so it is stopped first.
            existing.animate().cancel();
            // Resets whatever an interrupted entrance or exit left behind, so the reused banner is
            // fully visible in place; the slide-in is not replayed.
            existing.setAlpha(1f);
            existing.setTranslationY(0f);
            updateToastContent(activity, existing, added, movieName);
            // Restarts the 2500 ms timer, so repeated calls keep one banner up until 2500 ms after
            // the last of them.
            scheduleDismiss(activity, existing, root);
            return;
        }

        // Drops a banner left in another activity or detached from this root, at once and without
        // the exit animation.
        clearCurrentToast();

        // Passing root with attachToRoot false lets the inflater build layout params from root
        // without adding the view yet; it is added below with its own params.
        View toast = LayoutInflater.from(activity).inflate(R.layout.layout_favorite_toast, root, false);
        toast.setFocusable(false);
        toast.setFocusableInTouchMode(false);
        updateToastContent(activity, toast, added, movieName);
        // A tap ends the banner early through the same exit path the timer uses.
        toast.setOnClickListener(v -> dismissToast(toast, root));

        // A wrap-content banner centred at the top and pushed down by the top margin; gravity and
        // topMargin only act in a parent that reads FrameLayout params.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen._18sdp);
        root.addView(toast, lp);

        // Recorded only after the view is attached, so the reuse check finds it on the next call.
        sCurrentActivityRef = new WeakReference<>(activity);
        sCurrentToastViewRef = new WeakReference<>(toast);

        int slideDistance = activity.getResources().getDimensionPixelSize(R.dimen._60sdp);
        // Starts fully transparent one slide distance above its resting place and eases down over
        // 240 ms.
        toast.setAlpha(0f);
        toast.setTranslationY(-slideDistance);
        toast.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(240)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .start();

        scheduleDismiss(activity, toast, root);
    }

    /**
     * Sets the icon background, icon tint, status text and badge for the added or removed state,
     * then the optional subtitle. Each child is looked up by id and skipped when the layout lacks
     * it, so this runs the same on a fresh or a reused banner.
     */
    private static void updateToastContent(
            Activity activity,
            View toast,
            boolean added,
            @Nullable String movieName) {
        View iconBg = toast.findViewById(R.id.fl_fav_icon_bg);
        ImageView iconView = toast.findViewById(R.id.iv_fav_toast_icon);
        TextView statusView = toast.findViewById(R.id.tv_fav_toast_status);
        TextView subtitleView = toast.findViewById(R.id.tv_fav_toast_subtitle);
        ImageView badgeView = toast.findViewById(R.id.iv_fav_toast_badge);

        if (added) {
            if (iconBg != null) {
                iconBg.setBackgroundResource(R.drawable.bg_fav_toast_icon_added);
            }
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_favorite);
                iconView.setColorFilter(ContextCompat.getColor(activity, R.color.heart_active));
            }
            if (statusView != null) {
                statusView.setText(R.string.fav_success);
            }
            if (badgeView != null) {
                badgeView.setImageResource(R.drawable.ic_check_circle);
                badgeView.setColorFilter(ContextCompat.getColor(activity, R.color.color_select));
            }
        } else {
            if (iconBg != null) {
                iconBg.setBackgroundResource(R.drawable.bg_fav_toast_icon_removed);
            }
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_favorite_border);
                iconView.setColorFilter(ContextCompat.getColor(activity, R.color.secondary_text));
            }
            if (statusView != null) {
                statusView.setText(R.string.fav_remove_success);
            }
            if (badgeView != null) {
                badgeView.setImageResource(R.drawable.ic_close);
                badgeView.setColorFilter(ContextCompat.getColor(activity, R.color.secondary_text));
            }
        }
        if (subtitleView != null) {
            // Null and empty names both hide the subtitle; GONE rather than INVISIBLE, so it takes
            // no space.
            if (!TextUtils.isEmpty(movieName)) {
                subtitleView.setText(movieName);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces any queued dismiss with a new one 2500 ms out. The lambda holds the activity,
     * banner and root until it runs or is removed.
     */
    private static void scheduleDismiss(@Nullable Activity activity, @Nullable View toast, @Nullable ViewGroup root) {
        if (sPendingDismissRunnable != null) {
            MAIN_HANDLER.removeCallbacks(sPendingDismissRunnable);
        }
        sPendingDismissRunnable = () -> {
            // Checked when the task fires, because the activity can finish or be destroyed during
            // the delay.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                dismissToast(toast, root);
            }
        };
        MAIN_HANDLER.postDelayed(sPendingDismissRunnable, DISPLAY_DURATION_MS);
    }

    private static void dismissToast(@Nullable View toast, @Nullable ViewGroup root) {
        if (toast == null || root == null) return;

        // Cleared first so that, after a tap, the timer does not start a second exit later.
        if (sPendingDismissRunnable != null) {
            MAIN_HANDLER.removeCallbacks(sPendingDismissRunnable);
            sPendingDismissRunnable = null;
        }

        // Exit mirrors the entrance: it fades and slides back up by the same distance over 200 ms,
        // then detaches.
        int slideDistance = toast.getResources().getDimensionPixelSize(R.dimen._60sdp);
        toast.animate()
                .alpha(0f)
                .translationY(-slideDistance)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator(1.5f))
                .withEndAction(() -> {
                    // The banner may already have been removed by clearCurrentToast, so it is
                    // removed only if still under this root.
                    if (toast.getParent() == root) {
                        root.removeView(toast);
                    }
                    // The shared fields are cleared only if they still name this banner, so a
                    // newer banner shown during the 200 ms exit keeps its references.
                    if (sCurrentToastViewRef != null && sCurrentToastViewRef.get() == toast) {
                        sCurrentToastViewRef = null;
                        sCurrentActivityRef = null;
                    }
                })
                .start();
    }

    /**
     * Unlike dismissToast, removes the banner at once with no animation, from whatever parent it
     * has, and always forgets the activity.
     */
    private static void clearCurrentToast() {
        if (sPendingDismissRunnable != null) {
            MAIN_HANDLER.removeCallbacks(sPendingDismissRunnable);
            sPendingDismissRunnable = null;
        }
        if (sCurrentToastViewRef != null) {
            View v = sCurrentToastViewRef.get();
            if (v != null && v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            sCurrentToastViewRef = null;
        }
        sCurrentActivityRef = null;
    }
}
