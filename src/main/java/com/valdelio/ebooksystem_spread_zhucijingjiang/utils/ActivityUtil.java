/*
 * Maps short animation names to pairs of enter and exit animation resources and applies them to an
 * Activity's next window transition. Both methods act only when given an Activity, and take effect
 * when called right after startActivity or finish, which is when Android applies
 * overridePendingTransition.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import android.app.Activity;
import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;

public class ActivityUtil {

    public static boolean showActivityOpenAnimation(Context context, String animateName) {
        boolean out = false;
        // A null name or context returns false and changes nothing.
        if (animateName == null || context == null) {
            out = false;
        } else {
            if (context instanceof Activity) {
                Activity currentActivity = (Activity)context;
                if ( animateName.equalsIgnoreCase("push_right_in") ) {
                    currentActivity.overridePendingTransition(
                            R.anim.activity_enter_from_right_to_left,
                            R.anim.activity_exit_from_right_to_left);
                } else if ( animateName.equalsIgnoreCase("push_left_in") ) {
                    currentActivity.overridePendingTransition(R.anim.activity_enter_from_left_to_right,
                            R.anim.activity_exit_from_left_to_right);
                } else if (animateName.equalsIgnoreCase("push_bottom_in") || animateName.equalsIgnoreCase("pull_bottom_out") ) {
                    currentActivity.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                }
                // True whenever the context is an Activity, even if the name matched no branch and
                // no transition was set.
                out = true;
            } else {
                out = false;
            }
        }
        return out;
    }

    public static boolean showActivityCloseAnimation(Context context, String animateName) {
        boolean out = false;
        if (animateName == null || context == null) {
            out = false;
        } else {
            if (context instanceof Activity) {
                Activity currentActivity = (Activity)context;
                if ( animateName.equalsIgnoreCase("pull_left_out") ) {
                    // An enter resource of 0 means no animation for the incoming screen; only the
                    // exit is animated.
                    currentActivity.overridePendingTransition(0,
                            R.anim.activity_exit_from_right_to_left);
                } else if ( animateName.equalsIgnoreCase("pull_right_out") ) {
                    currentActivity.overridePendingTransition(0,
                            R.anim.activity_exit_from_left_to_right);
                }
                out = true;
            } else {
                out = false;
            }
        }
        return out;
    }

}
