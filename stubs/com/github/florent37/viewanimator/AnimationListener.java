// Stand-in written for this project: the part of the ViewAnimator library's listener interface
// that the lock screen calls. No registry serves that library.
package com.github.florent37.viewanimator;

public interface AnimationListener {

    /** Called once the animations have run to their end; a cancelled run does not call it. */
    interface Stop {
        void onStop();
    }
}
