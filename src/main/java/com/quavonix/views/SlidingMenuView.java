package com.quavonix.views;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu on the left, behind the activity's content. Showing the menu slides the content right by
 * the menu width; a tap on the part of the content still in view slides it back. With the menu
 * closed, a drag that starts at the left edge of the screen pulls the content open.
 */
public class SlidingMenuView extends FrameLayout {

    /**
     * Menu width as a share of this view's width: 0.8 of 1080 pixels is 864.
     */
    private static final float MENU_WIDTH_RATIO = 0.8f;
    /**
     * Width of the strip where a drag may start: 20 dp is 60 pixels at density 3.
     */
    private static final int EDGE_DP = 20;
    private static final int SLIDE_MILLIS = 250;

    /** Gates only the edge drag; showMenu and hideMenu work either way. */
    public Boolean menuEnabled = true;

    private View menu;
    private View content;
    /**
     * True from showMenu until hideMenu, also while the content is still sliding.
     */
    private boolean menuShowing = false;

    private final int edgeSize;
    private final int touchSlop;
    /**
     * Taken at ACTION_DOWN; the drag is measured from them.
     */
    private float downX, downY, downTranslation;
    // tracking: the current gesture may move the content; dragging: it does.
    private boolean tracking = false;
    private boolean dragging = false;

    public SlidingMenuView( Activity activity ) {
        super(activity);
        this.edgeSize = (int)(EDGE_DP * this.getResources().getDisplayMetrics().density);
        // A move shorter than the touch slop stays a tap.
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /** The drawable behind the menu. */
    public void setBackground( int drawableRes ) {
        this.setBackgroundResource(drawableRes);
    }

    /**
     * Called after setContentView. Moves the window's content, action bar included, into this view
     * and puts this view in its place. The content gets the theme's window background, so the menu
     * does not show through it.
     */
    public void attachToActivity( Activity activity ) {
        ViewGroup decor = (ViewGroup)activity.getWindow().getDecorView();
        TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
        // Child 0 of the decor view is taken as the whole window content.
        this.content = decor.getChildAt(0);
        this.content.setBackground(attributes.getDrawable(0));
        attributes.recycle();

        // Removed first, since a view can have only one parent.
        decor.removeView(this.content);
        this.addView(this.content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Index 0 puts this view where the content was.
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The menu is placed under the content and stays hidden until shown. */
    public void setLeftMenu( View view ) {
        // A menu set before is taken out first.
        this.removeView(this.menu);
        this.menu = view;
        this.menu.setVisibility(View.INVISIBLE);
        // Index 0 draws the menu below the content.
        this.addView(this.menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return this.menuShowing;
    }

    /** Slides the content right over animationMillis; 0 shows the menu at once. */
    public void showMenu( int animationMillis ) {
        this.menuShowing = true;
        this.menu.setVisibility(View.VISIBLE);
        // The content moves by the width that onMeasure gives the menu.
        this.slideContent(this.menu.getLayoutParams().width, animationMillis);
    }

    public void hideMenu() {
        this.menuShowing = false;
        this.slideContent(0, SLIDE_MILLIS);
    }

    private void slideContent( float translation, int millis ) {
        // A running slide is stopped so it cannot overwrite the new position; its end action does
        // not run when cancelled.
        this.content.animate().cancel();
        if (millis <= 0) {
            this.content.setTranslationX(translation);
            return;
        }
        this.content.animate().translationX(translation).setDuration(millis).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The menu is hidden once the content covers it again.
                if (!menuShowing) {
                    menu.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The menu takes a share of this view's width, and the content's margins, which the window
     * sets to clear the status bar.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // Once a menu is set, the content must be attached, or this throws.
        if (this.menu != null && this.content.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams contentParams = (MarginLayoutParams)this.content.getLayoutParams();
            LayoutParams menuParams = (LayoutParams)this.menu.getLayoutParams();
            menuParams.width = (int)(MeasureSpec.getSize(widthMeasureSpec) * MENU_WIDTH_RATIO);
            // Top and bottom follow the content, so the menu also clears the status bar; the right
            // margin is 0.
            menuParams.setMargins(contentParams.leftMargin, contentParams.topMargin, 0, contentParams.bottomMargin);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** An open menu stays fully open when the width changes, for example on rotation. */
    @Override
    protected void onSizeChanged( int width, int height, int oldWidth, int oldHeight ) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Not during a drag, which owns the translation until release.
        if (this.menuShowing && !this.dragging) {
            // Duration 0 moves to the new width without animating.
            this.slideContent(this.menu.getLayoutParams().width, 0);
        }
    }

    /**
     * Gets every touch of the window from the activity. While the menu shows, touches on the menu
     * go to it, and touches on the content are kept from it: a tap closes the menu, a drag moves
     * it. With the menu closed, only a drag from the left edge is taken from the children.
     */
    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && this.menu != null) {
            this.downX = event.getX();
            this.downY = event.getY();
            this.downTranslation = this.content.getTranslationX();
            this.dragging = false;
            // Open: a touch at or right of the content's edge is tracked, so with the content at
            // 864 a touch at 900 is tracked and one at 500 goes to the menu. Closed: only touches
            // within edgeSize of the left edge, and only when menuEnabled.
            this.tracking = this.menuShowing ? this.downX >= this.downTranslation : this.menuEnabled && this.downX <= this.edgeSize;
        }
        if (!this.tracking) {
            // Untracked touches reach the children unchanged.
            return super.dispatchTouchEvent(event);
        }

        float deltaX = event.getX() - this.downX;
        // A drag starts only past the slop and more sideways than up or down, so vertical
        // scrolling in the content still works.
        if (!this.dragging && action == MotionEvent.ACTION_MOVE
                && Math.abs(deltaX) > this.touchSlop && Math.abs(deltaX) > Math.abs(event.getY() - this.downY)) {
            this.dragging = true;
            // Stops a running slide so the finger takes over.
            this.content.animate().cancel();
            // Made visible so the menu shows while the content is pulled open.
            this.menu.setVisibility(View.VISIBLE);
            if (!this.menuShowing) {
                // The children saw the start of the edge drag, so they are told it is over.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                // Sent through super, so only the children get the cancel.
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
        }

        if (this.dragging) {
            int menuWidth = this.menu.getLayoutParams().width;
            // Clamped between 0 and the menu width: with width 864 and a start at 0, a move of
            // 1000 gives 864 and one of -50 gives 0.
            float translation = Math.max(0, Math.min(menuWidth, this.downTranslation + deltaX));
            this.content.setTranslationX(translation);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Released past half the menu width the menu opens; otherwise it closes.
                this.dragging = false;
                // Integer division: a width of 864 gives 432.
                if (translation > menuWidth / 2) {
                    this.showMenu(SLIDE_MILLIS);
                } else {
                    this.hideMenu();
                }
            }
            // Drag events are kept from the children.
            return true;
        } else if (!this.menuShowing) {
            // An edge touch that has not become a drag belongs to the children.
            return super.dispatchTouchEvent(event);
        }
        // A tracked touch on the content that never became a drag: lifting it closes the menu, and
        // a cancel leaves it open.
        if (action == MotionEvent.ACTION_UP) {
            this.hideMenu();
        }
        return true;
    }
}
