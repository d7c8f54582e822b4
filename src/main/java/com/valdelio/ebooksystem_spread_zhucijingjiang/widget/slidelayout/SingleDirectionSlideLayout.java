/*
 * A horizontal slide layout that places child 1 as the content at the origin and children 0 and 2
 * just left of it, at negative x. It reveals them by scrolling its own contents to a negative
 * scrollX. Touches that start inside the content drive scrollBy on each move. In left-to-right
 * mode the scroll is clamped to [-maxScrollX, 0], and on release the speed or position picks
 * openMenu or closeMenu. Both animate through the Scroller and computeScroll. maxScrollX stays 0
 * until setMaxScrollX is called.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.widget.slidelayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class SingleDirectionSlideLayout extends ViewGroup {

    public enum SlideMode {
        SLIDE_FROM_LEFT_TO_RIGHT,
        SLIDE_FROM_RIGHT_TO_LEFT
    }

    /**
     * Fling threshold in pixels per second, since getScrollVelocity computes with units of 1000
     * ms.
     */
    public static final int SNAP_VELOCITY = 200;
    // TAG
    private static String TAG = "SingleDirectionSlideLayout";
    /**
     * Minimum finger travel for a release to count as a drag; set in init from the system
     * configuration.
     */
    private int touchSlop = 0;

    /**
     * The menu is fully open when scrollX equals -maxScrollX; while this is 0, left-to-right drags
     * are clamped to no movement.
     */
    private int maxScrollX = 0;  // 可以滑动的最大距离
    private boolean isMenuOpen = false;  //当前菜单是否是打开状态
    /**
     * True between gestures; the content hit test runs only while this is true, so a drag that
     * leaves the content keeps being handled.
     */
    private boolean isTouchFinished = true;  //当前的触摸事件是否已经结束
    private SlideMode slideMode = SlideMode.SLIDE_FROM_LEFT_TO_RIGHT;  // 默认是顺向滑动

    private float downX;
    private float lastX;
    private Scroller scroller;
    private Context context;
    private View content;
    private VelocityTracker velocityTracker;

    public SingleDirectionSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void setMaxScrollX(int maxScrollX) {
        this.maxScrollX = maxScrollX;
    }

    public boolean isMenuOpen() {
        return isMenuOpen;
    }

    /**
     * Only SLIDE_FROM_LEFT_TO_RIGHT clamps drags and settles the menu on release; the other mode
     * scrolls freely and stays wherever the finger leaves it.
     */
    public boolean setSlideMode(SlideMode slideMode) {
        this.slideMode = slideMode;
        return true;
    }

    private void init() {
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public void computeScroll() {
        // Each frame advances the animation and applies its position; postInvalidate requests the
        // next frame until the Scroller reports it is finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children get the parent's specs unchanged, so their own layout params play no part in
        // measuring.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        // 按照实际的宽度和高度测量子View的大小
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 中间的内容区域
        content = getChildAt(1);
        // The content is child 1, cached here for the hit test in onTouchEvent.
        if (content != null) {
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        }

        // 左边的菜单区域
        View menu;
        menu = getChildAt(0);
        if (menu != null) {
            LayoutParams layoutParams = menu.getLayoutParams();
            int menuWidth = layoutParams.width;
            // The menu's width comes from layoutParams.width, not the measured width, and its
            // right edge sits at x=0. For example, width 300 spans -300..0 and is fully shown at
            // scrollX -300.
            menu.layout(-menuWidth, 0, 0, menu.getMeasuredHeight());
        }

        // 第三个子View，与左边菜单同样放在内容区域左侧
        menu = getChildAt(2);
        if (menu != null) {
            LayoutParams layoutParams = menu.getLayoutParams();
            int menuWidth = layoutParams.width;
            menu.layout(-menuWidth, 0, 0, menu.getMeasuredHeight());
        }

    }

// 记录touch的开始时的X坐标，实时更新touch的X坐标，根据两个坐标的差值
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 初始化速度追踪对象，确定移动速度等
        createVelocityTracker(event);

        // This value is at most 0 when a menu is showing, since menus lie at negative x.
        int curScrollX = this.getScrollX();

        // 新的触摸事件不在内容区域内时不处理
        if (null != content && isTouchFinished) {
            Rect rect = new Rect();
            content.getHitRect(rect);

            // The event x is view-relative, so adding scrollX maps it into content coordinates.
            // For example, with scrollX -300, a touch at x=50 maps to -250, which is outside the
            // content, so the gesture is declined.
            if (!rect.contains((int) event.getX() + curScrollX, (int) (event.getY()))) {
                return false;
            }
        }

        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                lastX = x;
                isTouchFinished = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                if (slideMode == SlideMode.SLIDE_FROM_LEFT_TO_RIGHT) {
                    // A positive velocity means the finger moved right, which pulls the menu open.
                    int velocityX = getScrollVelocity();
                    int offsetX = (int) (x - downX);

                    // A release that moved less than touchSlop always closes, so a tap on the
                    // content hides an open menu.
                    if (Math.abs(offsetX) >= touchSlop) {
                        if (Math.abs(velocityX) >= SNAP_VELOCITY) {
                            if (velocityX > 0) {
                                openMenu();
                            } else if (velocityX < 0) {
                                closeMenu();
                            }
                        } else {
                            // A slow release settles by position. With maxScrollX 300, scrollX
                            // -120 is at least -150 and closes; scrollX -200 opens.
                            if (curScrollX >= -maxScrollX / 2) {
                                closeMenu();
                            } else {
                                openMenu();
                            }
                        }
                    } else {
                        closeMenu();
                    }
                }

                // 释放速度追踪对象
                recycleVelocityTracker();

                // The next gesture starts with a fresh hit test; recycleVelocityTracker above
                // nulls the tracker so the next event obtains a new one.
                isTouchFinished = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (slideMode == SlideMode.SLIDE_FROM_LEFT_TO_RIGHT) {
                    // Moving the finger right gives a negative delta, and scrollBy then shifts the
                    // contents right. Example: maxScrollX 300, scrollX -280, delta -50 would reach
                    // -330, so it is cut to -20.
                    int deltaX = (int) (lastX - x);

                    if (curScrollX + deltaX < -maxScrollX) {
                        deltaX = -maxScrollX - curScrollX;
                    }
                    // Keeps scrollX from going above 0, so the content never slides left of its
                    // origin.
                    if (curScrollX + deltaX > 0) {
                        deltaX = 0 - curScrollX;
                    }
                    if (deltaX != 0) {
                        scrollBy(deltaX, 0);
                    }
                } else {
                    int deltaX = (int) (lastX - x);
                    if (deltaX != 0) {
                        scrollBy(deltaX, 0);
                    }
                }

                // Updated on every move so each delta covers only the latest step.
                lastX = x;

                break;


            default:
                break;
        }

        return true;
    }

    /**
     * 创建VelocityTracker对象，并将触摸content界面的滑动事件加入到VelocityTracker当中。
     *
     * @param event
     */
    private void createVelocityTracker(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * 获取手指在content界面滑动的速度。
     *
     * @return 滑动速度，以每秒钟移动了多少像素值为单位。
     */
    private int getScrollVelocity() {
        // Units of 1000 make the result pixels per second.
        velocityTracker.computeCurrentVelocity(1000);
        return (int) velocityTracker.getXVelocity();
    }

    /**
     * 回收VelocityTracker对象。
     */
    private void recycleVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    public void openMenu() {
        int curScrollX = this.getScrollX();
        // The distance is relative to the current position. Example: scrollX -100, maxScrollX 300
        // gives dx -200, ending at -300. isMenuOpen flips at once, before the animation ends.
        scrollToDestination(-maxScrollX - curScrollX);
        isMenuOpen = true;
    }

    public void closeMenu() {
        int curScrollX = this.getScrollX();
        scrollToDestination(-curScrollX);
        isMenuOpen = false;
    }

    private void scrollToDestination(int x) {
        if (x != 0) {
            // The duration in milliseconds equals the pixel distance, so 200 px takes 200 ms.
            // invalidate leads to computeScroll, which drives the frames.
            scroller.startScroll(this.getScrollX(), 0, x, 0, Math.abs(x));
            this.invalidate();
        }
    }

}
