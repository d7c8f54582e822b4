// Stand-in for the Vitamio SDK's io.vov.vitamio.widget.MediaController: Android's
// android.widget.MediaController, plus the file-name setting the app calls.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaController extends android.widget.MediaController {

    private int fileNameVisibility = View.VISIBLE;

    public MediaController(Context context) {
        super(context);
    }

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Android's controller shows no file name, so the visibility is only kept.
     */
    public void setFileNameVisibility(int visibility) {
        fileNameVisibility = visibility;
    }
}
