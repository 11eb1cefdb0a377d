/*
 * Displays a floating in-app message, made of a draggable icon and a message panel inside one
 * container, plus a dismiss target. The constructor builds the views and stores itself in the
 * static instance, which DraggableIcon calls for moveTo, snapToEdge and toggle. showPayload fills
 * notificationId, icon, text and margin from JSON and logs a displayed event, so it must run
 * before clicks or drags rely on that data. Clicks lead to openDeepLink; drags end in snapToEdge,
 * which hides the whole view near the dismiss target or slides the container back to the left
 * edge.
 */
package com.syleza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class InAppView extends FrameLayout {

    static String logTag = InAppView.class.getSimpleName();

    /**
     * Holds the most recently constructed view; a new InAppView replaces it, and icon touches call
     * moveTo, snapToEdge and toggle on this one.
     */
    static InAppView instance;
    Context context;
    JSONObject payload;
    private QG qgInstance;
    private FrameLayout container;
    MessageView messageView;
    private DraggableIcon iconView;
    private DismissView dismissView;
    private int notificationId;
    /**
     * iconSize is in dp and converted by DraggableIcon; iconMargin goes to the layout margins
     * unconverted, and margin is the container's starting Y in pixels.
     */
    int iconSize;
    int iconMargin;
    int margin;
    int expandedSize;


    DisplayMetrics displayMetrics;


    /**
     * Null until DraggableIcon's first touch sets it, then kept for the lifetime of this view.
     */
    Float touchOffsetY;


    public InAppView(Context context) {
        super(context);
        this.context = context;
        this.qgInstance = QG.getInstance(this.context);
        this.iconMargin = 5;
        this.iconSize = 48;
        this.expandedSize = 56;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.initViews();
        InAppView.instance = this;
    }

    public void showPayload(JSONObject jsonObject) {
        try {
            this.payload = jsonObject;
            // getInt and getString throw if notificationId, icon or text is missing, which skips
            // the rest of the setup and the displayed event.
            this.notificationId = this.payload.getInt("notificationId");
            String iconUrl = this.payload.getString("icon");
            String text = this.payload.getString("text");


            this.iconView.loadIcon(iconUrl);
            ((TextView) this.messageView.messageText).setText(text);

            // The panel is only made visible here; a false or absent expanded flag leaves its
            // visibility unchanged.
            if (this.payload.optBoolean("expanded")) {
                this.messageView.setVisibility(View.VISIBLE);
            }
            this.margin = this.payload.optInt("margin", 0);

            FrameLayout.LayoutParams layoutParams = new
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            this.container.setLayoutParams(layoutParams);
            // The container starts margin pixels down, and the same margin feeds touchOffsetY on
            // the first touch.
            this.container.setY(this.margin);
            this.logInAppStatus("qg_inapp_displayed");

        } catch (JSONException e) {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, InAppView.logTag, "Exception: %s" + e);
        }
    }

    /**
     * With a null state, JSONObject.put removes the key, so status events carry only the
     * notification id.
     */
    private void logInAppEvent (String eventName, String state){
        try {
            JSONObject data = new JSONObject();
            data.put(AppConstants.KEY_NOTIFICATION_ID, this.notificationId);
            data.put("state", state);
            this.qgInstance.logEvent(eventName, data);
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, InAppView.logTag, "Exception: %s", e);
        }
    }

    private void logInAppStatus(String status) {
        this.logInAppEvent(status, null);
    }

    final void openDeepLink() throws JSONException {
        String deepLink = this.payload.optString("deepLink");
        SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, InAppView.logTag, "deepLink: `%s`", deepLink);
        // A payload with no deep link, or an empty one, starts no activity and logs no click.
        if (deepLink != null && ! deepLink.equals("")) {
            Bundle bundle = null;
            // The click time is stored and the clicked event logged only when extras are present;
            // a deep link without extras opens with no click logged.
            if (!this.payload.isNull(AppConstants.KEY_EXTRAS)) {
                this.qgInstance.setNotificationAndTime(AppConstants.KEY_CLICKED_NOTIFICATION, this.payload.getInt("notificationId"));
                this.logInAppStatus("qg_inapp_clicked");
                bundle = SdkUtils.toBundle(this.payload.getJSONObject(AppConstants.KEY_EXTRAS));
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(deepLink));

            if (bundle != null) {
                intent.putExtras(bundle);
            }

            // NEW_TASK lets the start work when context is not an activity; setPackage limits
            // resolution to the host app's own components.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(this.context.getPackageName());
            this.context.startActivity(intent);
        }
    }

    private void toggleExpanded() {
        int visibility = this.messageView.getVisibility();

        // Only VISIBLE and GONE are handled, so an INVISIBLE panel makes this a no-op. The open
        // event is logged before expanding, the close event after collapsing.
        if (visibility == View.VISIBLE){
            this.messageView.collapse();
            logInAppEvent("qg_inapp_toggled", "close");
        } else if (visibility == View.GONE) {
            logInAppEvent("qg_inapp_toggled", "open");
            this.messageView.expand();
        }
    }

    private void hide() {
        this.logInAppStatus("qg_inapp_closed");
        // Hides the whole view, container and dismiss target included.
        this.setVisibility(View.GONE);
    }

    public void toggle() {
        this.toggleExpanded();
    }

    /**
     * Called on every drag move; it also shows the dismiss target so the icon can be dropped on
     * it.
     */
    public void moveTo(float x, float y) {
        this.container.setY(y);
        this.container.setX(x);
        this.dismissView.setVisibility(View.VISIBLE);
    }


    public void snapToEdge() {

        // A container dragged above the top is clamped to Y 0 before the dismiss distance is
        // measured.
        if (this.container.getY() < 0) {
            this.container.setY(0);
        }

        Point iconPoint = new Point((int)this.container.getX(), (int)this.container.getY());
        Point dismissPoint = new Point((int)this.dismissView.getX(), (int)this.dismissView.getY());

        // Compares the two top-left corners, and a distance under 50 after pxToDp hides the view.
        // E.g. points (30,400) and (0,440) are 50 pixels apart before that conversion.
        int distance = (int) Math.sqrt(Math.pow((iconPoint.x - dismissPoint.x), 2) +
                Math.pow((iconPoint.y - dismissPoint.y), 2));

        if (SdkUtils.pxToDp(context, distance) < 50) {
            this.hide();
        } else {
            // Otherwise the container returns to X 0, is kept no lower than the dismiss view's Y,
            // and plays an animation from createSlideAnimation built from the old X to 0.
            this.container.setX(0);
            if (iconPoint.y > dismissPoint.y) {
                this.container.setY(dismissPoint.y);
            }

            Animation snapToSide = this.messageView.createSlideAnimation(iconPoint.x, 0);
            this.container.startAnimation(snapToSide);
        }
        // The dismiss target is hidden after every release, whichever branch ran.
        this.dismissView.setVisibility(View.GONE);
    }

    /**
     * Adding order sets stacking: the icon is added after the message view, so it draws over it
     * within the container, and the dismiss view draws over the container.
     */
    private void initViews() {
        this.container = new FrameLayout(this.context);
        this.messageView = new MessageView(this, this.context);
        this.messageView.messageText.setOnClickListener(new InAppClickListener(this));
        this.container.addView(this.messageView);
        this.iconView = new DraggableIcon(this, this.context);
        this.container.addView(this.iconView);
        this.addView(this.container);
        this.dismissView = new DismissView(this, this.context);
        this.addView(this.dismissView);
    }

}
