/*
 * Lays out the answer targets of an incoming call as a row of equal-width buttons, built by reset
 * from target and description array resources set beforehand. A tap reports its index to onTarget,
 * which answers on index 0, declines on index 1 and ignores any other index. Taps do nothing
 * unless activate has run more recently than deactivate and a listener is set. The
 * direction-description and handle-drawable setters only store their ids.
 */
package com.solretra.businessaviationsip.incallui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The answer widget of an incoming call: one control per target of the target array, the first
 * answers the call, the second declines it.
 */
public class GlowPadWrapper extends LinearLayout {

    public interface AnswerListener {
        void answerCall(Context context);

        void declineCall();

        void onCallStateChanged();
    }

    public static boolean glowShown;
    public boolean glowEnabled;
    public AnswerListener answerListener;
    public int targetResourceId;
    public int targetDescriptionsResourceId;
    public int directionDescriptionsResourceId;
    public int handleDrawableId;

    public GlowPadWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setAnswerListener(AnswerListener listener) {
        answerListener = listener;
    }

    public void activate() {
        glowEnabled = true;
        setEnabled(true);
        setVisibility(VISIBLE);
    }

    public void deactivate() {
        glowEnabled = false;
        setEnabled(false);
    }

    public int getTargetResourceId() {
        return targetResourceId;
    }

    public void setTargetResources(int resourceId) {
        targetResourceId = resourceId;
    }

    public void setTargetDescriptionsResourceId(int resourceId) {
        targetDescriptionsResourceId = resourceId;
    }

    public void setDirectionDescriptionsResourceId(int resourceId) {
        directionDescriptionsResourceId = resourceId;
    }

    public void setHandleDrawable(int drawableId) {
        handleDrawableId = drawableId;
    }

    /** Builds the targets anew from the resources set. */
    public void reset(boolean animate) {
        removeAllViews();
        Resources resources = getResources();
        // Both resource ids must be set before reset, because an id of zero does not resolve.
        // descriptions needs at least as many entries as targets, since it is indexed by the
        // target's position.
        TypedArray targets = resources.obtainTypedArray(targetResourceId);
        String[] descriptions = resources.getStringArray(targetDescriptionsResourceId);
        for (int i = 0; i < targets.length(); i++) {
            final int target = i;
            Button button = new Button(getContext());
            button.setText(descriptions[i]);
            // The target's drawable goes above its label; a missing entry reads as 0, which shows
            // no image.
            button.setCompoundDrawablesWithIntrinsicBounds(0, targets.getResourceId(i, 0), 0, 0);
            button.setOnClickListener(v -> onTarget(target));
            // Width 0 with weight 1 gives each target an equal share of the row.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        targets.recycle();
    }

    public void onTarget(int target) {
        if (!glowEnabled || answerListener == null) {
            return;
        }
        if (target == 0) {
            answerListener.answerCall(getContext());
        } else if (target == 1) {
            answerListener.declineCall();
        }
    }
}
