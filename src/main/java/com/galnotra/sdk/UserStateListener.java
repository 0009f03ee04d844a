/*
 * Turns lifecycle update events into onResume and onPause calls that subclasses override; both do
 * nothing by default.
 */
package com.galnotra.sdk;

/**
 * Follows the SDK screens' lifecycle event 100 ({activity name, stage, args}): stage 2 is a resume,
 * stage 3 a pause, whatever the screen.
 */
public abstract class UserStateListener extends ThreadedUpdateListener {

    @Override
    public void onUpdate(int what, Object[] args) {
        // Ignores other event codes, fewer than two arguments and a non-Integer stage, as well as
        // stages other than 2 and 3.
        if (what != 100 || args == null || args.length < 2 || !(args[1] instanceof Integer)) {
            return;
        }
        switch ((Integer) args[1]) {
            case 2:
                onResume();
                break;
            case 3:
                onPause();
                break;
            default:
                break;
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
