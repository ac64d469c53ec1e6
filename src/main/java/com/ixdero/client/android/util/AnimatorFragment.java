/*
 * Builds the fragment's transition animators from animator resources and replaces the start and
 * end values of known slide animations with the current screen size. That makes each slide cover
 * exactly one full screen width or height, whatever the device.
 */
package com.ixdero.client.android.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Point;
import android.view.Display;

import com.ixdero.client.android.library.R;

public class AnimatorFragment extends Fragment {
    /**
     * A nextAnim of 0 returns null. Resources other than the five named ones keep the values they
     * were inflated with.
     */
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim = null;
        if (nextAnim != 0) {
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

            // animation distances are taken from the screen size
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);

            // Each named resource is cast to ObjectAnimator, so those resources must define an
            // ObjectAnimator. For example, on a screen 1920 pixels tall, bottom_up animates from
            // 1920 to 0.
            if (nextAnim == R.animator.bottom_up) {
                ((ObjectAnimator) anim).setFloatValues(point.y, 0);
            }

            else if (nextAnim == R.animator.down_bottom) {
                ((ObjectAnimator) anim).setFloatValues(0, point.y);
            }

            else if (nextAnim == R.animator.top_down) {
                ((ObjectAnimator) anim).setFloatValues(-point.y, 0);
            }

            else if (nextAnim == R.animator.up_top) {
                ((ObjectAnimator) anim).setFloatValues(0, -point.y);
            }

            else if (nextAnim == R.animator.right_to_left) {
                ((ObjectAnimator) anim).setFloatValues(point.x, 0);
            }

        }
        return anim;
    }
}
