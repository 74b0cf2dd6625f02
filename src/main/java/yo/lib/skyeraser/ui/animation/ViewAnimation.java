/*
 * Fades a view in from alpha 0 to 1 over 300 ms.
 */
package yo.lib.skyeraser.ui.animation;

import android.view.View;

/**
 * Reveals a view with a short fade-in.
 */
public class ViewAnimation {
    private final View view;

    public ViewAnimation(View view) {
        this.view = view;
    }

    public void start() {
        // Alpha drops to 0 before the view turns visible, so it does not flash at full opacity.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1).setDuration(300);
    }
}
