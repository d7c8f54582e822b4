/*
 * A platform VideoView plus two public int fields, WIDTH and HEIGHT, which the system-player
 * activity fills with the screen's pixel size.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

@SuppressWarnings("unused")
public class CustomVideoView extends VideoView {
	public int WIDTH;
	public int HEIGHT;
	public CustomVideoView(Context context, AttributeSet attrs) {
		 super(context, attrs);
	}
}
