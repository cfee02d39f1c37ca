/*
 * Stand-in for the keyboard-visibility library (net.yslibrary.android.keyboardvisibilityevent),
 * which no registry here serves: after each layout it compares the activity's visible frame with
 * its root view and tells the listener when the soft keyboard opens or closes.
 */
package net.yslibrary.android.keyboardvisibilityevent;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityEvent {

    /** Share of the root view's height that the keyboard must cover to count as open. */
    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    public static void setEventListener(Activity activity, final KeyboardVisibilityEventListener listener) {
        final View root = activity.findViewById(android.R.id.content).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            private boolean wasOpen = false;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(visibleFrame);
                int hidden = root.getHeight() - visibleFrame.height();
                boolean isOpen = hidden > root.getHeight() * KEYBOARD_MIN_SHARE;
                if (isOpen != wasOpen) {
                    wasOpen = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        });
    }
}
