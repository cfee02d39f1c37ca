/* Stand-in for the keyboard-visibility library's listener (see KeyboardVisibilityEvent). */
package net.yslibrary.android.keyboardvisibilityevent;

public interface KeyboardVisibilityEventListener {

    void onVisibilityChanged(boolean isOpen);
}
