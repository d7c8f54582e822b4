/*
 * Defines a plain View subclass with no drawing or input of its own; both constructors only pass
 * through to View.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.widget.pickview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wheel view that OnWheelChangedListener and OnWheelScrollListener report on. Nothing in the
 * app shows a wheel, so it is only the view type they name.
 */
public class WheelView extends View {

    public WheelView(Context context) {
        super(context);
    }

    /**
     * This two-argument form is the one a layout inflater calls when the view is declared in XML.
     */
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
