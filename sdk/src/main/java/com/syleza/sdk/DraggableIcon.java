/*
 * Shows the in-app message icon as a circular image and turns touches on it into drags, taps and
 * releases. The constructor sizes it from the owning InAppView's iconSize, converted from dp, and
 * its iconMargin. loadIcon fetches a bitmap, crops it to a circle and sets it. onTouchEvent
 * records the down position and marks a drag once movement passes the touch slop. While dragging
 * it calls moveTo on the static InAppView instance, and on release it calls snapToEdge after a
 * drag or toggle after a tap; the first event it sees also writes touchOffsetY into the InAppView.
 */
package com.syleza.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

class DraggableIcon extends ImageView {
    final InAppView inAppView;
    private boolean dragging;

    /**
     * Velocity tracker obtained on touch down and recycled on release.
     */
    private VelocityTracker velocityTracker;

    /**
     * -1 marks that no touch-down has been recorded yet; move distances are measured from these
     * raw screen coordinates.
     */
    private float downRawX = -1;
    private float downRawY = -1;

    /**
     * Distance in pixels a finger must travel from the down point before a move counts as a drag.
     */
    private final int touchSlop;

    public DraggableIcon(InAppView inAppView, Context context) {
        super(context);
        this.inAppView = inAppView;
        this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        FrameLayout.LayoutParams layoutParams = new
                FrameLayout.LayoutParams(SdkUtils.dpToPx(context, this.inAppView.iconSize),
                SdkUtils.dpToPx(context, this.inAppView.iconSize));
        layoutParams.setMargins(this.inAppView.iconMargin, 0, this.inAppView.iconMargin, 0);
        this.setLayoutParams(layoutParams);
    }


    /**
     * Cuts the centred square from the source and draws it through a clamped shader as an
     * anti-aliased circle on a new bitmap of the same side. E.g. a 200x100 source gives a 100x100
     * square taken from x=50, y=0, painted as a circle of radius 50 centred at (50,50).
     */
    private Bitmap circleCrop(Bitmap srcBmp) {
        int dimension = Math.min(srcBmp.getWidth(), srcBmp.getHeight());
        Bitmap squareBmp = Bitmap.createBitmap(srcBmp, (srcBmp.getWidth() - dimension) / 2,
                (srcBmp.getHeight() - dimension) / 2, dimension, dimension);
        // createBitmap can return the source itself when the square covers all of it, so the
        // source is recycled only when a distinct copy was made.
        if (squareBmp != srcBmp) {
            srcBmp.recycle();
        }
        Bitmap dstBmp;

        // getConfig can return null for some bitmaps, so ARGB_8888 is the fallback format.
        if (squareBmp.getConfig() == null) {
            dstBmp = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        } else {
            dstBmp = Bitmap.createBitmap(dimension, dimension, squareBmp.getConfig());
        }

        Canvas canvas = new Canvas(dstBmp);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader (squareBmp,  BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = dimension / 2f;

        canvas.drawCircle(r, r, r, paint);
        squareBmp.recycle();
        return dstBmp;
    }

    void loadIcon(String iconUrl) {

        try {
            Bitmap src = ImageLoader.loadBitmap(inAppView.context, iconUrl, "qginapp");
            Bitmap cropped = this.circleCrop(src);
            this.setImageBitmap(cropped);
            // A zero-size result goes to the same log line as a load failure.
            if (cropped.getWidth() == 0 || cropped.getHeight() == 0){
                throw new Exception("not a valid bitmap");
            }
        } catch (Exception e) {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, InAppView.logTag, "ImageNotFound:" + iconUrl);
        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        super.onTouchEvent(ev);

        // Captured once, from the first event, as raw Y minus the payload margin; drags then place
        // the container at rawY minus this offset. E.g. a first touch at raw Y 300 with margin 100
        // stores 200, and a finger at 450 puts the container at Y 250.
        if (this.inAppView.touchOffsetY == null) {
            this.inAppView.touchOffsetY = ev.getRawY() - this.inAppView.margin;
        }

        final int action = ev.getAction();
        float rawX = ev.getRawX();
        float rawY = ev.getRawY();

        // These are only read in the move branch, because on the down event itself the stored down
        // point is stale.
        float distanceX = rawX - this.downRawX;
        float distanceY = rawY - this.downRawY;
        
        // Shifts the event by the view's translation before it is fed to the velocity tracker.
        ev.offsetLocation(this.getTranslationX(), this.getTranslationY());


        if (action == MotionEvent.ACTION_DOWN) {
            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();
            } else {
                this.velocityTracker.clear();
            }
            //Set potential drag point first
            this.downRawX = rawX;
            this.downRawY = rawY;

            velocityTracker.addMovement(ev);

        } else if (action == MotionEvent.ACTION_MOVE) {
            double distance = Math.hypot(distanceX, distanceY);

            // Once set, dragging stays true until release, even if the finger comes back inside
            // the slop.
            if (distance > this.touchSlop) {
                dragging = true;
            }

            if (dragging) {
                // X is the horizontal distance from the down point, while Y is an absolute
                // position derived from touchOffsetY.
                InAppView.instance.moveTo(distanceX, rawY - this.inAppView.touchOffsetY);
            }

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            // Release after a drag snaps the container; release without one counts as a tap and
            // toggles the message panel.
            if (dragging) {
                dragging = false;
                InAppView.instance.snapToEdge();
            } else {
                InAppView.instance.toggle();
            }

            velocityTracker.recycle();
            velocityTracker = null;

        }

        return true;
    }
}
