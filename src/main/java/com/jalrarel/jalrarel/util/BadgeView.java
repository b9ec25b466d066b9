package com.jalrarel.jalrarel.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small text badge (such as an unread count) drawn over a target view. The target is wrapped in
 * a FrameLayout that takes its place in the layout, and the badge sits in the centre of that
 * frame (POSITION_CENTER). The badge starts hidden; show() makes it visible.
 */
public class BadgeView extends TextView {

    public static final int POSITION_CENTER = 5;

    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    /**
     * ARGB: alpha 0xCC (204 of 255, about 80% opaque) over pure red.
     */
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    private final View target;
    private int badgeColor = DEFAULT_BADGE_COLOR;
    private ShapeDrawable badgeBackground;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;

        // 5 dip of side padding, e.g. 10 px at density 2.0.
        int paddingHorizontal = dipToPixels(5);
        setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(DEFAULT_TEXT_COLOR);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        // Hidden until show(), even once attached to the target.
        setVisibility(View.GONE);

        if (target != null) {
            attachToTarget(target);
        }
    }

    /**
     * Puts the target into a FrameLayout (reusing one an earlier badge made) and adds this badge
     * on top of it.
     */
    private void attachToTarget(View target) {
        ViewParent parent = target.getParent();
        // A second badge on the same target joins the existing frame instead of wrapping the
        // target again.
        if (parent instanceof BadgeContainer) {
            ((BadgeContainer) parent).addView(this);
            return;
        }
        // A target with no parent group gets no frame, and the badge is added to no layout.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        // Index and layout params are taken before removal so the frame takes exactly the target's
        // slot and size.
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();

        // A view may have only one parent, so the target must leave its group before it goes into
        // the frame.
        group.removeView(target);
        BadgeContainer container = new BadgeContainer(getContext());
        group.addView(container, index, targetParams);

        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the target; FrameLayout draws children in order, so the badge draws on top.
        container.addView(this);
        group.invalidate();
    }

    /**
     * Makes the badge visible at its position.
     */
    public void show() {
        // The background is built once. setBadgeBackgroundColor replaces it with one in the new
        // colour.
        if (badgeBackground == null) {
            badgeBackground = createBackground();
            setBackground(badgeBackground);
        }
        applyPosition();
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * @param position POSITION_CENTER (5), the one position the badge takes
     */
    public void setBadgePosition(int position) {
        // A hidden badge gets its layout in show(), so only a visible one needs it applied now.
        if (getVisibility() == View.VISIBLE) {
            applyPosition();
        }
    }

    public void setBadgeBackgroundColor(int color) {
        this.badgeColor = color;
        badgeBackground = createBackground();
        setBackground(badgeBackground);
    }

    private ShapeDrawable createBackground() {
        float r = dipToPixels(DEFAULT_CORNER_RADIUS_DIP);
        // Eight values: an x and a y radius for each of the four corners. 8 dip is 16 px at
        // density 2.0.
        float[] outerRadii = new float[]{r, r, r, r, r, r, r, r};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        drawable.getPaint().setColor(badgeColor);
        return drawable;
    }

    private void applyPosition() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
    }

    private int dipToPixels(int dip) {
        // Truncates toward zero, e.g. 5 dip at density 1.5 gives 7.5, stored as 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }

    /**
     * The frame that takes the target's place; marks a target that already has badges.
     */
    private static class BadgeContainer extends FrameLayout {
        BadgeContainer(Context context) {
            super(context);
        }
    }
}
