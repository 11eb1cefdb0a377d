/*
 * Shows one in-app message as a draggable round icon, from which the user can expand a message: a
 * sliding text callout (type 1), a card built from JSON hero, body and action sections (type 3),
 * or an HTML creative in a WebView (type 5). show() must run first, because it stores the payload
 * and host and builds the icon layer that every toggle, click and drag handler reads. Taps on the
 * icon or content call toggleExpansion(), which dispatches on messageType to the matching
 * toggle(). Each toggle() logs open or close events, slides the view in or out, and records
 * expanded ids with the host. Drags move the icon layer, and dropping it on the dismiss target
 * hides the whole container.
 */
package com.syleza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class InAppContainer extends FrameLayout implements View.OnClickListener {
    /**
     * Sizes in dp, converted with SdkUtils.dpToPx or SdkUtils.dpToPixels at most of the places
     * they are used; they are fixed in the constructor and never change.
     */
    private final int basePadding;
    private final int messageIconSize;
    private final int closeButtonSize;
    private final int closeIconSize;
    private final int dismissIconSize;
    private final int edgeInset;

    private final DisplayMetrics displayMetrics;
    /**
     * Null until the first touch on the icon, then kept: it is the raw screen y of that touch
     * minus the starting margin in pixels, so later drags put the icon layer at rawY minus this
     * offset.
     */
    private Float dragStartY;
    private final QG sdk;

    /**
     * Layer holding the icon, the floating callout and the badge close icon; dragging moves this
     * layer, and the card and HTML toggles hide it while they are expanded.
     */
    FrameLayout rootLayout;

    /**
     * At most one of these three is built, chosen by messageType in show(); the other two stay
     * null, which onClick checks before comparing views.
     */
    private CardContainer cardContainer;
    private HtmlView htmlContainer;
    private DismissButton dismissButton;
    private FloatingMessage floatingMessage;
    /**
     * Both are filled in by the CardLayout constructor and then read by the hero, body and actions
     * views and by CardLayout.onMeasure, so they must not be used before a card is built.
     */
    private JSONObject fbCreative;
    private JSONObject fbCard;

    /**
     * Campaign JSON stored by show(); almost every handler reads flags from it, such as expanded,
     * killOnCollapse, killOnDeepLinkClick and creativeCloseButton.
     */
    JSONObject payload;
    private long notificationId;
    private final Context context;
    /**
     * Stays null until the CardLayout constructor sets it; styleText and applyBackground draw view
     * ids from it, so they only work inside card construction.
     */
    private SecureRandom random;
    /**
     * Read from the payload "type": 1 is the floating text, 3 the card, 5 the HTML view, and 0
     * makes show() build nothing.
     */
    private int messageType;
    /**
     * Created once by HtmlView and shared; onClick compares against it so a tap on it toggles the
     * HTML message.
     */
    private CreativeCloseIcon creativeCloseIcon;
    private final InAppContainer containerView;
    /**
     * Vertical offset of the icon layer in dp, taken from the payload in show() and clamped there
     * so the icon stays on screen.
     */
    private int margin;
    /**
     * Supplies activityStates and expandedInAppIds to the toggles and saveCampaigns to the HTML
     * close-permanent path; it is set by show().
     */
    private InAppManager host;

    /**
     * Size name of the card ("small", "medium" or "large"), written by CardLayout and read by
     * applyBackground to choose a content description for image backgrounds.
     */
    String cardSize;

    /**
     * Only reads sizes and display metrics here; no child views exist until show() is called with
     * a payload.
     */
    public InAppContainer(final Context context) {
        super(context);
        this.context = context;
        sdk = QG.getInstance(context);

        basePadding = 5;
        messageIconSize = 48;
        closeButtonSize = 56;
        closeIconSize = 32;
        dismissIconSize = 24;
        edgeInset = 10;

        displayMetrics = context.getResources().getDisplayMetrics();

        // Kept so inner and anonymous classes can register the container as their click listener.
        containerView = this;
        this.setContentDescription("inapp_container");
    }

    /**
     * Creates the floating message
     */
    private void buildFloatingMessage() throws JSONException {
        // The same flag also decides whether a small close icon is added on top of the callout
        // further down.
        boolean hasCreativeCloseButtonEnabled = payload.optBoolean("creativeCloseButton", false);
        floatingMessage = new FloatingMessage(context, hasCreativeCloseButtonEnabled);
        floatingMessage.textView.setOnClickListener(this);

        // getString throws JSONException when "text" is missing; show() catches it and logs it,
        // and the icon is still shown without a callout.
        String message = payload.getString("text");
        ((TextView) floatingMessage.textView).setText(message);

        // A real id is needed because the close icon below is aligned to the text view's right
        // edge; below API 17 the id is left unset and the alignment rule has no anchor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            floatingMessage.textView.setId(View.generateViewId());
        }

        floatingMessage.textView.setContentDescription("inapp_floating_text_message");

        // The callout starts GONE, so one toggle here opens it at once; that also logs an "open"
        // event.
        if (payload.optBoolean("expanded")) {
            floatingMessage.toggle();
        }

        // The close icon only collapses the callout; it does not hide the container.
        if (hasCreativeCloseButtonEnabled) {
            CloseIcon closeIcon = new CloseIcon(context, closeIconSize);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleExpansion();
                }
            });
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(closeIcon.getLayoutParams());
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, floatingMessage.textView.getId());
            // The negative right margin pushes the icon about 8 dp past the text's right edge, so
            // it overlaps the callout's corner.
            layoutParams.rightMargin = SdkUtils.dpToPx(-8);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            floatingMessage.addView(closeIcon, layoutParams);
        }

        // The callout goes into rootLayout, so it moves with the icon when dragged, unlike the
        // card and HTML views, which are added to the container itself.
        rootLayout.addView(floatingMessage);
    }

    /**
     * Creates the container for card messages
     */
    private void buildFullCard() {
        // The card is added straight to the container so it can fill the screen; its CardLayout
        // constructor also sets random, fbCreative, fbCard and cardSize.
        cardContainer = new CardContainer(getContext());
        cardContainer.cardLayout.setOnClickListener(containerView);
        this.addView(cardContainer);
        // The container starts GONE, so a single toggle opens the card at once.
        if (payload.optBoolean("expanded")) {
            cardContainer.toggle();
        }
    }

    /**
     * Creates a container for HTML inApp messages
     */
    private void buildHtmlView() {
        // Built from payload "htmlCreative"; the constructor starts loading the page and leaves
        // the view GONE.
        htmlContainer = new HtmlView(this.getContext());
        htmlContainer.setOnClickListener(containerView);
        this.addView(htmlContainer);
        if (payload.optBoolean("expanded")) {
            htmlContainer.toggle();
        }
    }

    /**
     * Logs an event with the notification id, state and tag
     *
     * @param eventName    is the name of the event
     * @param currentState is the state of the event
     * @param tag          is a string to distingush between events of same name for particular campaign
     */
    private void logStateEventWithTag(String eventName, String currentState, String tag) {
        // The tag must not be null because isEmpty() is called on it; callers pass "" or optString
        // results. JSON errors are only logged, so the event is dropped.
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("notificationId", notificationId);
            attributes.put("state", currentState);
            // The qgTag attribute is only added for a non-empty tag, so untagged campaigns log
            // just the id and state.
            if (!tag.isEmpty()) {
                attributes.put("qgTag", tag);
            }
            sdk.logEvent(eventName, attributes);
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
        }
    }

    /**
     * Logs an event with the notification id and state
     *
     * @param eventName    is the name of the event
     * @param currentState is the state of the event
     */
    private void logStateEvent(String eventName, String currentState) {
        // Same as logStateEventWithTag but never adds a qgTag; it is used for the open and close
        // toggle events.
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("notificationId", notificationId);
            attributes.put("state", currentState);
            sdk.logEvent(eventName, attributes);
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
        }
    }

    /**
     * Logs an event with the notification id, action id and tag
     *
     * @param eventName is the name of the event
     * @param actionId  is the id of the action
     * @param tag       is a string to distingush between events of same name for particular campaign
     */
    private void logActionEvent(String eventName, int actionId, String tag) {
        // Unlike the state variant, this one accepts a null tag; actionId is 1 or 2, the button
        // position chosen in ActionsView.onClick.
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("notificationId", notificationId);
            attributes.put("actionId", actionId);
            if (tag != null && !tag.isEmpty()) {
                attributes.put("qgTag", tag);
            }
            sdk.logEvent(eventName, attributes);
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
        }
    }

    /**
     * Opens the deeplink in the inApp message based on the payload
     *
     * @param deepLink is the link to be opened
     * @param payload  is the payload pushed by the inApp campaign
     */
    private void openDeepLink(String deepLink, Bundle payload) {
        // A null or empty link does nothing, so callers can pass an unset link without checking it
        // first.
        if (deepLink == null || deepLink.equals("")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLink));

        if (payload != null) {
            intent.putExtras(payload);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed when the stored context is not an Activity;
        // REORDER_TO_FRONT brings an existing instance of the target forward rather than stacking
        // a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any failure to start the activity, such as no app handling the URI, is logged at
        // developer-error level and not rethrown.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            SdkUtils.logFormatted(LogLevel.DEVELOPER_ERRORS, "DEVELOPER_ERROR", "Exception `%s`", e);
        }
    }

    /**
     * Opens the deep link set on the inApp message and logs an event with deepLink and custom
     * payload. Raises an exception if the payload has an invalid json
     */
    private void onDeepLinkClicked() throws JSONException {
        // Link and tag default to "", so a payload without them only records the click time below
        // and opens nothing.
        String deepLink = payload.optString("deepLink", "");
        String qgTag = payload.optString("qgTag", "");

        Bundle custom_payload = null;
        SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "deepLink: `%s`", deepLink );
        // The click notification and time are recorded even when there is no link, whereas the
        // clicked event below needs a link.
        sdk.setNotificationAndTime("lastClickNotification", notificationId);
        if (!deepLink.isEmpty()) {
            logStateEventWithTag("qg_inapp_clicked", null, qgTag);
        }
        // Only a present, non-null qgPayload becomes intent extras; getJSONObject throws if it is
        // not an object, which reaches the caller.
        if (!payload.isNull("qgPayload")) {
            custom_payload = SdkUtils.jsonToBundle(payload.getJSONObject("qgPayload"));
        }
        // openDeepLink returns at once on an empty link, so this call is harmless when deepLink is
        // "".
        openDeepLink(deepLink, custom_payload);
    }

    /**
     * Toggles the inApp message
     */
    private void toggleExpansion() {
        // Any other type, including the -1 default, does nothing; each branch relies on show()
        // having built the matching view.
        if (messageType == 1) {
            floatingMessage.toggle();
        } else if (messageType == 3) {
            cardContainer.toggle();
        } else if (messageType == 5) {
            htmlContainer.toggle();
        }
    }

    /**
     * Hides the inApp message
     */
    private void hide() {
        // Only hides the container; the views and the payload stay attached.
        InAppContainer.this.setVisibility(GONE);
    }

    /**
     * Toggles the inApp message when the icon is tapped
     */
    private void onExpandRequested() {
        // Reached when the icon is tapped without dragging.
        toggleExpansion();
    }

    /**
     * Moves the view to the touch co-ordinates and makes the dismiss button visible when the view is moved
     *
     * @param x is the x co-ordinate to move the view to
     * @param y is the y co-ordinate to move the view to
     */
    private void moveTo(float x, float y) {
        // The values are pixel positions within the container, so the layer follows the finger
        // directly.
        rootLayout.setY(y);
        rootLayout.setX(x);
        dismissButton.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a horizontal slide animation
     *
     * @param fromX is the x offset where the animation starts
     * @param toX   is the x offset where the animation ends
     * @return the slide animation
     */
    Animation createSlideAnimation(int fromX, int toX) {
        // Moves along x only, by pixel offsets relative to the view's laid-out position, over 125
        // ms. The view's real state is not changed at the end, so callers set visibility or
        // position themselves.
        Animation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setDuration(125);
        animation.setRepeatMode(0);
        return animation;
    }

    /**
     * Called when a drag ends. Hides the container if the view is dropped on the dismiss
     * button, else slides the view back to the left edge
     */
    private void snapToEdge() {
        // The layer is not allowed to rest above the top of the container.
        if (rootLayout.getY() < 0) {
            rootLayout.setY(0);
        }

        // Distance is measured between the top-left corners of the icon layer and the dismiss
        // target, in pixels, then converted to dp. For example, offsets of 60 px and 80 px give
        // 100 px, which at density 2 is 50 dp and so does not close.
        Point me = new Point((int) rootLayout.getX(), (int) rootLayout.getY());
        Point target = new Point((int) dismissButton.getX(), (int) dismissButton.getY());
        int distance = (int) Math.sqrt(Math.pow((me.x - target.x), 2) + Math.pow((me.y - target.y), 2));

        // A drop closer than 50 dp to the dismiss target counts as a drop onto it.
        if(SdkUtils.pxToDp(context, distance) < 50){
            // the view was dropped on the dismiss button, so the container is closed
            logEvent("qg_inapp_closed");
            hide();
        } else {
            // else we snap the view back to the left edge, keeping it no lower than the dismiss button
            rootLayout.setX(0);
            // A layer dropped lower than the dismiss target is lifted to the target's y, so the
            // icon never rests below it.
            if (me.y > target.y) {
                rootLayout.setY(target.y);
            }
            // The layer is already at x = 0; the animation starts at the old x offset, so the icon
            // appears to slide back to the left edge.
            Animation animation = createSlideAnimation(me.x, 0);
            rootLayout.startAnimation(animation);
        }

        // The dismiss target is shown only while dragging; moveTo turns it on and every drag end
        // turns it off.
        dismissButton.setVisibility(GONE);
    }
    /**
     * Styles the text to be displayed based on providec json object data
     *
     * @param textView       is the object which needs to be styled
     * @param textDataObject is the attribute which holds the style information
     */
    private void styleText(TextView textView, JSONObject textDataObject) {
        // The id is set before the null check so every text view gets one even with no style data;
        // BodyView uses this id as the anchor for its background alignment.
        textView.setId(random.nextInt());
        // A missing style object leaves the text empty with the platform's default look.
        if(textDataObject == null){
            return;
        }
        // Gets the text from the payload
        String text = textDataObject.optString("text", "");
        textView.setText(text);
        // Sets the color based on the payload text
        int textColor = Color.parseColor(textDataObject.optString("color", "#000000"));
        textView.setTextColor(textColor);
        // Sets the textSize based payload text
        textView.setTextSize((float) textDataObject.optDouble("size", 18.0));
        // Sets the font based on the payload
        String font = textDataObject.optString("font", "system-regular");
        // Unknown font names fall back to the default typeface, the same as "system-regular".
        if ("system-regular".equalsIgnoreCase(font)) {
            textView.setTypeface(Typeface.DEFAULT);
        } else if("system-light".equalsIgnoreCase(font)){
            textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        } else if("system-bold".equalsIgnoreCase(font)){
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else if("system-italic".equalsIgnoreCase(font)){
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        } else if("system-bolditalic".equalsIgnoreCase(font)){
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else {
            textView.setTypeface(Typeface.DEFAULT);
        }
        // Sets the gravity based on the payload
        String align = textDataObject.optString("align", "center");
        // Unknown alignment values are centred, the same as the default "center".
        if ("left".equalsIgnoreCase(align)) {
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if ("center".equalsIgnoreCase(align)) {
            textView.setGravity(Gravity.CENTER);
        } else if("right".equalsIgnoreCase(align)){
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else {
            textView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Applies background to the view based on the parameter
     *
     * @param context          is the context of the view from which this function is called
     * @param viewGroup        is the layout where background is to added
     * @param backgroundObject is the object which will be used to create the background for the view group object
     */
    private void applyBackground(Context context, FrameLayout viewGroup, JSONObject backgroundObject) {
        // Any "_type" other than "Image" (case-insensitive) gives a colour fill, and a missing
        // rgbaHex gives white. The group gets a random id at the end so sibling views can be
        // aligned to it, which is why HeroView calls this before adding its title rules.
        String backgroundType = backgroundObject.optString("_type", "Color");
        if ("Image".equalsIgnoreCase(backgroundType)) {
            try {
                // Loads the background bitmap from an url and adds it to the layout
                Bitmap backgroundImage = ImageLoader.loadBitmap(context, backgroundObject.optString("url"), "qginapp");
                ImageView backgroundView = new ImageView(context);
                backgroundView.setImageBitmap(backgroundImage);
                backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                backgroundView.setId(random.nextInt());

                // cardSize comes from CardLayout, which sets it before building the hero, body and
                // actions views, so it is already known when their backgrounds are applied.
                if ("large".equals(cardSize)) {
                    backgroundView.setContentDescription("inapp_full_screen_image");
                } else {
                    backgroundView.setContentDescription("inapp_medium_image");
                }
                viewGroup.addView(backgroundView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Exception e) {
                // If something goes wrong in loading the background image we sets a background color
                SdkUtils.log(LogLevel.DEBUG, "InAppContainer", "Exception in fetching background image setting the default background color");
                // The fallback is the same colour layer as the non-image branch, so a failed image
                // still gives a filled card section.
                FrameLayout background = new FrameLayout(context);
                background.setBackgroundColor(Color.parseColor(backgroundObject.optString("rgbaHex", "#FFFFFF")));
                background.setId(random.nextInt());
                viewGroup.addView(background, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            // Sets background color from the parameters
            FrameLayout background = new FrameLayout(context);
            background.setBackgroundColor(Color.parseColor(backgroundObject.optString("rgbaHex", "#FFFFFF")));
            background.setId(random.nextInt());
            viewGroup.addView(background, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // sets a generated random id for the layout
        viewGroup.setId(random.nextInt());
    }

    /**
     * Calculates the dimension of the layout and draws a path with the radius provided
     *
     * @param changed     is a boolean set when the layout needs to be redrawn
     * @param left        is the left distance of the layout from its parent
     * @param top         is the top distance of the layout from its parent
     * @param right       is the right distance of the layout from its parent
     * @param bottom      is the bottom distance of the layout from its parent
     * @param bounds      is the object which holds the bounding box of the layout
     * @param clipPath    is a path object on which the corner radius of the layout are drawn
     * @param cornerFlags is the flag which carries metadata about the corner radius
     * @param cornerRadius is the value of the radius of the corners of the layout
     */
    private void clipRoundedCorners(boolean changed, int left, int top, int right, int bottom, RectF bounds, Path clipPath, int cornerFlags, float cornerRadius ) {
        // With no flags nothing is clipped; when the layout has not changed, the path from the
        // last change is kept.
        if (cornerFlags == 0 || !changed) {
            return;
        }

        clipPath.reset();
        // Bounds are in the view's own coordinates, so the top left is (0,0) and the size is the
        // width and height of the layout.
        bounds.set(0, 0, right - left, bottom - top);
        // Path.addRoundRect takes x and y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left, and every corner starts square.
        float[] radii = new float[8];
        radii[0] = 0.0f;
        radii[1] = 0.0f;
        radii[2] = 0.0f;
        radii[3] = 0.0f;
        radii[4] = 0.0f;
        radii[5] = 0.0f;
        radii[6] = 0.0f;
        radii[7] = 0.0f;

        // Flag bits map to corners: 0x1 top-left, 0x2 top-right, 0x4 bottom-right, 0x8
        // bottom-left. For example, flags 1|2 round only the top, as for a hero view with a body
        // below it.
        if ((cornerFlags & 0x1) != 0) {
            radii[0] = cornerRadius;
            radii[1] = cornerRadius;
        }

        if ((cornerFlags & 0x2) != 0) {
            radii[2] = cornerRadius;
            radii[3] = cornerRadius;
        }

        if ((cornerFlags & 0x4) != 0) {
            radii[4] = cornerRadius;
            radii[5] = cornerRadius;
        }

        if ((cornerFlags & 0x8) != 0) {
            radii[6] = cornerRadius;
            radii[7] = cornerRadius;
        }

        // The path is used by clipCanvas in every later draw until the next layout change.
        clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
    }

    /**
     * Clips the view with the path provided
     * @param canvas is the canvas on which the view is to be drawn
     * @param cornerFlags is the flag which carries metadata about the corner radius
     * @param clipPath is a path object on which the corner radius of the layout are drawn
     */
    private void clipCanvas(Canvas canvas, int cornerFlags, Path clipPath) {

        // Views with no rounded corners draw without clipping.
        if (cornerFlags == 0) {
            return;
        }

        // An opaque canvas first gets an offscreen layer at full alpha before the clip is applied.
        if (canvas.isOpaque()) {
            canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 255, Canvas.ALL_SAVE_FLAG);
        }
        // Drawing after this is limited to the rounded path; before the first changed layout the
        // path is empty.
        canvas.clipPath(clipPath);
    }

    /**
     * Click handler
     *
     * @param v is the view on which click is to be handled
     */
    @Override
    public void onClick(View v) {
        // Card, HTML and creative-close clicks only toggle; they do not follow a link.
        if ((cardContainer != null && cardContainer.cardLayout == v) ||
                (htmlContainer != null && (htmlContainer.webView == v || htmlContainer == v))
                || creativeCloseIcon == v) {
            toggleExpansion();
        } else if ((floatingMessage != null) && (floatingMessage.textView == v)) {
            // A tap on the floating text first collapses or expands the callout, then follows the
            // payload's deep link, then hides the whole container if killOnDeepLinkClick is set.
            toggleExpansion();
            try {
                onDeepLinkClicked();
                // Only reached when onDeepLinkClicked did not throw, so a malformed qgPayload
                // leaves the container visible.
                if (payload.optBoolean("killOnDeepLinkClick", false)) {
                    hide();
                }
            } catch (JSONException e) {
                SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "Exception - %s", e);
            } catch (Exception e) {
                SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "Exception - %s",
                        e);
            }
        }
    }

    /**
     * The class to create a floating message
     */
    class FloatingMessage extends RelativeLayout {
        /**
         * Text callout shown to the right of the icon; its visibility is its open or closed state,
         * and toggle() reads it.
         */
        private final Context context;
        /**
         * Margin in dp between the callout's top right and the text, leaving space for the
         * drawable's arrow and the close icon.
         */
        private int arrowMargin = 8;
        View textView;
        /**
         * Text colours for light and dark system themes; #D8000000 is black with alpha 0xD8.
         */
        private String lightModeTextColor = "#D8000000";
        private String darkModeTextColor = "#FFFFFF";

        /**
         * Left margin is the icon size plus padding so the callout starts beside the icon; right
         * margin keeps the close icon on screen.
         */
        public FloatingMessage(Context context, Boolean creativeCloseButton) {
            super(context);
            this.context = context;

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // dpToPixels is used here with the view's context, while the text margins below use
            // dpToPx; both convert dp to pixels.
            params.setMargins(SdkUtils.dpToPixels(getContext(), messageIconSize + basePadding), 0, SdkUtils.dpToPixels(getContext(), basePadding + closeIconSize), 0);
            setLayoutParams(params);
            // Turning off child clipping lets the close icon, which has a negative margin, draw
            // outside the callout's bounds.
            setClipChildren(false);

            createTextView();

            // An undefined night mode keeps the TextView's default colour; night-yes and night-no
            // choose the colours above.
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    ((TextView) textView).setTextColor(Color.parseColor(darkModeTextColor));
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    ((TextView) textView).setTextColor(Color.parseColor(lightModeTextColor));
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    break;
            }

            // The callout background is looked up by name in the host app's package, so that
            // drawable has to exist in the app.
            Drawable buttonImage = context.getResources().
                    getDrawable(context.getResources().
                            getIdentifier("qg_inapp_callout", "drawable", context.getPackageName()));
            textView.setBackground(buttonImage);

            LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.rightMargin = SdkUtils.dpToPx(arrowMargin);
            textParams.topMargin = SdkUtils.dpToPx(arrowMargin);
            addView(textView, textParams);

            // The callout starts GONE; toggle() treats GONE as closed and opens it.
            setVisibility(GONE);
            this.setContentDescription("inapp_floating");
        }

        /**
         * Sets the text view visible and sets ellipsizing at end
         */
        private void createTextView() {
            textView = new TextView(context);
            ((TextView) textView).setEllipsize(TextUtils.TruncateAt.END);
            textView.setVisibility(VISIBLE);
        }

        /**
         * Adds a slide in animation to the inApp message
         */
        void slideIn() {
            // Visible before the animation so it is drawn while sliding in from one screen width
            // to the left.
            setVisibility(VISIBLE);
            Animation animation = createSlideAnimation(-displayMetrics.widthPixels, 0);
            startAnimation(animation);
        }

        /**
         * Slides the inApp message away
         */
        void slideOut() {
            // Slides to one screen width left; the view stays VISIBLE until the animation ends, so
            // toggle() still sees it as open during the slide.
            Animation animation = createSlideAnimation(0, -displayMetrics.widthPixels);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only here does the callout become GONE, which is the state toggle() reads as
                    // closed.
                    FloatingMessage.this.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
        }

        /**
         * Toggles the inApp message based on it's current state and logs an event depending on the
         * transition state
         */
        void toggle() {
            // Visibility is the state: VISIBLE means open and GONE means closed; INVISIBLE is
            // never set here, so it would do nothing.
            int visibility = getVisibility();
            if (visibility == VISIBLE) {
                slideOut();
                logStateEvent("qg_inapp_toggled", "close");
                // With killOnCollapse, closing the callout also hides the whole container.
                if (payload.optBoolean("killOnCollapse", false)) {
                    hide();
                }
            } else if (visibility == GONE) {
                logStateEvent("qg_inapp_toggled", "open");
                slideIn();
                // Contexts the host does not know count as NOT_CREATED, so only a resumed activity
                // marks this campaign as expanded.
                InAppManager.ActivityState activityState;
                if (host.activityStates.containsKey(context)) {
                    activityState = host.activityStates.get(context);
                } else {
                    activityState = InAppManager.ActivityState.NOT_CREATED;
                }
                // The id added comes from the payload, so showing the same campaign again adds the
                // same id.
                if (activityState == InAppManager.ActivityState.RESUMED)
                    host.expandedInAppIds.add(payload.optLong("notificationId"));
            }
        }
    }

    /**
     * Icon of the inApp message that can be dragged around or tapped to toggle the message
     */
    class DraggableIcon extends AppCompatImageView {

        /**
         * Raw screen coordinates of the last ACTION_DOWN; the -1 values mean no press has been
         * seen yet.
         */
        private float downX = -1.0f;
        private float downY = -1.0f;
        private boolean dragging;
        /**
         * System touch slop in pixels; a move must go past it before the icon starts to drag, so
         * small jitters still count as a tap.
         */
        private final int touchSlop;
        private VelocityTracker velocityTracker;

        /**
         * The params are FrameLayout params sized to messageIconSize dp, because the icon sits
         * inside rootLayout.
         */
        public DraggableIcon(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

            LayoutParams params = new LayoutParams(SdkUtils.dpToPixels(context, messageIconSize), SdkUtils.dpToPixels(context, messageIconSize));
            // The top margin leaves a strip above the icon where the badge close icon from show()
            // sits.
            params.setMargins(basePadding, closeIconSize, basePadding, 0);
            setLayoutParams(params);
        }

        /**
         * Crops a rectangular image to a circular image by cropping two ends of the longer side
         * @param bmp is the image to be cropped
         * @return the circular image
         */
        private Bitmap cropToCircle(Bitmap bmp) {
            // The square is taken from the middle of the longer side; for 200x100 the side is 100
            // and the crop starts at x = 50, y = 0.
            int sideLength = Math.min(bmp.getWidth(), bmp.getHeight());
            Bitmap squareBitmap = Bitmap.createBitmap(
                    bmp,
                    (bmp.getWidth() - sideLength) / 2,
                    (bmp.getHeight() - sideLength) / 2,
                    sideLength,
                    sideLength);

            // createBitmap can return the source itself when the crop covers the whole image,
            // which is the case for square input; recycling it then would destroy the square too.
            if (squareBitmap != bmp) {
                bmp.recycle();
            }

            // Bitmaps with no config, such as some hardware or unusual formats, are drawn into
            // ARGB_8888 so the cut corners can be transparent.
            Bitmap output = Bitmap.createBitmap(
                    sideLength,
                    sideLength,
                    squareBitmap.getConfig() != null ? squareBitmap.getConfig() : Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(
                    squareBitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // A circle of radius side/2 centred in the output, painted through a clamped shader of
            // the square, leaves the corners transparent.
            float radius = sideLength / 2f;
            canvas.drawCircle(radius, radius, radius, paint);
            // The square is freed because output holds its own pixels after drawing.
            squareBitmap.recycle();

            return output;
        }

        /**
         * Loads an image from url and crops it to a circle
         * @param url is the url of the image to be downloaded
         * @throws Exception if no valid image could be loaded
         */
        private void loadImage(String url) throws Exception {
            // A null bitmap from the loader, or an empty result, throws; show() does not catch
            // this, so the whole show fails without an icon.
            Bitmap bmp;
            if ((bmp = ImageLoader.loadBitmap(context, url, "qginapp")) != null) {
                Bitmap circleBmp = cropToCircle(bmp);
                this.setImageBitmap(circleBmp);

                // The bitmap is assigned before this check, so a zero-size result is set on the
                // view and still throws.
                if (circleBmp == null || circleBmp.getWidth() == 0 || circleBmp.getHeight() == 0) {
                    throw new Exception("not a valid bitmap");
                }
            } else {
                throw new Exception("not a valid bitmap");
            }
        }

        /**
         * A touch event handler, moves or collapses the view based on the touch co-ordinates.
         *
         * @param event is the touch event
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The event is always consumed (true); any exception is logged and reported as not
            // handled.
            try { // moves the view with the touch and snaps it back or closes it when released
                super.onTouchEvent(event);

                // The offset is taken once, on the first event ever, and is held by the container;
                // later touches reuse it.
                if (dragStartY == null) {
                    dragStartY = event.getRawY() - SdkUtils.dpToPixels(context, margin);
                }

                int action = event.getAction();
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // Deltas are measured from the last ACTION_DOWN; before any down they use the -1
                // starting values.
                float deltaX = rawX - downX;
                float deltaY = rawY - downY;

                // The event is shifted by the view's translation before the tracker sees it, so
                // tracking works in untranslated coordinates.
                event.offsetLocation(this.getTranslationX(), this.getTranslationY());

                if (action == (MotionEvent.ACTION_DOWN)) {

                    // The tracker is reused between gestures and recycled on up or cancel; only
                    // the down event is recorded.
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }

                    downX = rawX;
                    downY = rawY;

                    velocityTracker.addMovement(event);
                } else if (action == (MotionEvent.ACTION_MOVE)) {
                    // dragging stays true once the finger moves past the slop, even if it moves
                    // back, until the gesture ends.
                    double delta = Math.hypot(deltaX, deltaY);

                    if (delta > touchSlop) {
                        dragging = true;
                    }

                    // x follows the horizontal offset since the press, while y uses the fixed
                    // dragStartY offset. For example, with dragStartY 300 and rawY 700, the layer
                    // is placed at y = 400.
                    if (dragging) {
                        moveTo(deltaX, rawY - dragStartY);
                    }
                } else if (action == (MotionEvent.ACTION_UP) || action == (MotionEvent.ACTION_CANCEL)) {
                    // Ending a drag snaps or dismisses the icon; a press that never moved past the
                    // slop counts as a tap and toggles the message.
                    if (dragging) {
                        dragging = false;
                        snapToEdge();
                    } else {
                        onExpandRequested();
                    }

                    // Clearing the field makes the next ACTION_DOWN obtain a fresh tracker.
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                return true;
            } catch (Exception e) {
                SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "Exception in onTouchEvent : %s", e);
                return false;
            }
        }
    }

    /**
     * Dismiss target shown at the bottom of the screen while the icon is dragged
     */
    class DismissButton extends AppCompatImageView {
        /**
         * Target sized closeButtonSize dp, centred at the bottom of the container with a 100 px
         * bottom margin; moveTo shows it and snapToEdge measures the drop distance to it.
         */
        DismissButton(Context context) {
            super(context);

            LayoutParams params = new LayoutParams(SdkUtils.dpToPixels(context, closeButtonSize), SdkUtils.dpToPixels(context, closeButtonSize));
            // Gravity places the target on the container's bottom edge, centred across its width.
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.bottomMargin = 100;

            Drawable dismissButton = context.getResources().getDrawable(context.getResources()
                    .getIdentifier("qg_close_button", "drawable", context.getPackageName()));

            setVisibility(GONE);
            setImageDrawable(dismissButton);
            setLayoutParams(params);
        }
    }

    /**
     * Small close icon image
     */
    class CloseIcon extends AppCompatImageView {
        /**
         * Square icon of iconSize dp using the host app's close drawable, found by name; the
         * params are FrameLayout params, which callers copy or change.
         */
        private CloseIcon(Context context, int iconSize) {
            super(context);

            LayoutParams params = new LayoutParams(SdkUtils.dpToPx(iconSize), SdkUtils.dpToPx(iconSize));
            Drawable dismissIcon = context.getResources()
                    .getDrawable(context.getResources()
                            .getIdentifier("qg_close_icon", "drawable", context.getPackageName()));
            setImageDrawable(dismissIcon);
            setLayoutParams(params);
        }
    }

    /**
     * Close icon without shadow, used as the creative close button
     */
    class CreativeCloseIcon extends AppCompatImageView {
        /**
         * Same as CloseIcon but with the no-shadow drawable; the HTML view and card heroes use it
         * as the close control on the creative.
         */
        private CreativeCloseIcon(Context context, int iconSize) {
            super(context);

            LayoutParams params = new LayoutParams(SdkUtils.dpToPx(iconSize), SdkUtils.dpToPx(iconSize));
            Drawable dismissIcon = context.getResources()
                    .getDrawable(context.getResources()
                            .getIdentifier("qg_close_icon_no_shadow", "drawable", context.getPackageName()));
            setImageDrawable(dismissIcon);
            setLayoutParams(params);
        }
    }

    /**
     * A class that creates an html view and sets its layout parameter. The class also loads a Javascript
     * interface
     */
    class HtmlView extends RelativeLayout {
        /**
         * Page view for the creative; onClick compares against it, and the slide animations run on
         * it rather than on the dimmed backdrop.
         */
        private final WebView webView;
        private int webPadding = 20;
        private boolean creativeClose;

        /**
         * Fills the container with a half-transparent black backdrop and centres the WebView
         * inside it, with webPadding dp on each side.
         */
        private HtmlView(Context context) {
            super(context);
            // Read once here; slideIn uses it to decide whether the close icon appears after the
            // slide.
            creativeClose = payload.optBoolean("creativeCloseButton", false);
            LayoutParams htmlParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.setLayoutParams(htmlParams);
            this.setGravity(Gravity.CENTER);

            webView = new WebView(context);
            webView.setContentDescription("inapp_custom");
            LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The WebView is sized to its content height and centred by the parent's gravity.
            this.addView(webView, webViewParams);

            RelativeLayout.LayoutParams params = (LayoutParams) webView.getLayoutParams();
            params.setMargins(SdkUtils.dpToPx(webPadding), SdkUtils.dpToPx(webPadding), SdkUtils.dpToPx(webPadding), SdkUtils.dpToPx(webPadding));
            // Wide viewport with overview mode lets the page's viewport meta set the layout width,
            // and the meta tag injected after loading sets that width to the device.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // The instance may register its own JavaScript bridge on this WebView in addition to
            // the aiqMobileSdk bridge added next.
            QG.getInstance(context).addJavaScriptInterface(webView);

            // Page scripts call sendData on this object as "aiqMobileSdk"; JavaScript is enabled
            // just after, and the click hook needs both.
            webView.addJavascriptInterface(this, "aiqMobileSdk");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            // The scripts are injected only after the page finishes loading, because they need the
            // document head and body to exist.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Adds a viewport meta tag fixing the page at device width and 0.95 scale,
                    // with user zoom off.
                    webView.loadUrl("javascript:var meta = document.createElement('meta');"
                            + "meta.setAttribute('name', 'viewport');"
                            + "meta.setAttribute('content', 'width=device-width, initial-scale=0.95, "
                            + "maximum-scale=0.95, user-scalable=no');"
                            + "document.getElementsByTagName('head')[0].appendChild(meta);");

                    // One capturing listener blocks every click's default action and forwards the
                    // clicked element's aiq-deeplink, aiq-event-name, aiq-close and aiq-close-kill
                    // attributes to sendData. Missing strings become "" and missing flags false,
                    // so a click on a plain element still calls sendData with empty values.
                    webView.loadUrl("javascript:" +
                            "document.addEventListener('click',function(e) {" +
                            "e.preventDefault();var target = e.target || e.srcElement;" +
                            "var dl = \"\";" +
                            "if (target.hasAttribute(\"aiq-deeplink\")) {" +
                            "dl = target.getAttribute('aiq-deeplink');}" +
                            "var close = target.hasAttribute(\"aiq-close\");" +
                            "var closePermanent = target.hasAttribute('aiq-close-kill');" +
                            "var eventName = \"\";" +
                            "if (target.hasAttribute(\"aiq-event-name\")) {" +
                            "eventName = target.getAttribute(\"aiq-event-name\");" +
                            "}aiqMobileSdk.sendData(dl, eventName, close, closePermanent);" +
                            "},false);");
                    super.onPageFinished(view, url);
                }
            });

            // Consuming the long press means the WebView's own long-press handling never runs.
            webView.setLongClickable(true);
            webView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            // The HTML comes from the payload; with no "htmlCreative" an empty string is loaded.
            webView.loadDataWithBaseURL("", payload.optString("htmlCreative"), "text/html", "UTF-8", "");
            setVisibility(GONE);
            // The backdrop is black at alpha 128 of 255, so about half of what lies behind it
            // shows through.
            this.setBackgroundColor(Color.BLACK);
            this.getBackground().setAlpha(128);

            // Created only once per container; the icon starts hidden and appears only after a
            // slide-in when creativeClose is set.
            if (creativeCloseIcon == null) {
                creativeCloseIcon = new CreativeCloseIcon(context, dismissIconSize);
                creativeCloseIcon.setContentDescription("inapp_dismiss_button");
                creativeCloseIcon.setOnClickListener(InAppContainer.this);
                LayoutParams layoutParams = new LayoutParams(creativeCloseIcon.getLayoutParams());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                // The icon's margin adds edgeInset to the WebView margin so it sits inside the
                // page's top right corner.
                int closeIconMargin = SdkUtils.dpToPx(webPadding + edgeInset);
                layoutParams.setMargins(0, closeIconMargin, closeIconMargin, 0);
                this.addView(creativeCloseIcon, layoutParams);
            }
            // Hidden on each construction; slideIn shows it at the end of the animation.
            creativeCloseIcon.setVisibility(GONE);
            this.setContentDescription("inapp_html");
        }

        /**
         * adds a slide in animation while showing the view
         */
        private void slideIn() {
            // The backdrop appears at once, while only the WebView slides in from one screen width
            // to the left.
            htmlContainer.setVisibility(VISIBLE);
            Animation animation = createSlideAnimation(-displayMetrics.widthPixels, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Showing the close icon after the slide keeps it from appearing before the
                    // page reaches its place.
                    if (creativeClose && creativeCloseIcon != null) {
                        creativeCloseIcon.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The WebView slides rather than the whole view, so the backdrop stays fixed during
            // the animation.
            webView.startAnimation(animation);
        }

        /**
         * Slides the inApp message away
         */
        private void slideOut() {
            // Slides the page out to the left; the backdrop stays until the end, when it is hidden
            // and the icon layer returns.
            Animation animation = createSlideAnimation(0, -displayMetrics.widthPixels);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding here, and not in toggle(), keeps the backdrop up during the slide,
                    // and restoring rootLayout brings the icon back once the page has gone.
                    htmlContainer.setVisibility(GONE);
                    rootLayout.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The close icon is hidden at the start of the slide so it does not float on its own
            // over the departing page.
            creativeCloseIcon.setVisibility(GONE);
            webView.startAnimation(animation);
        }

        /**
         * Handles the clicks for the button and converts it into a deep link and processes the aiq-close
         * and aiq close-kill state
         *
         * @param deepLink     is the link string onto which an event has to be logged
         * @param eventName    is the event name which has to be logged
         * @param collapse     is a boolean which is used by aiq-close to collapse the inApp message
         * @param closePermanent is the boolean used by aiq-close-kill which is used to close the inApp
         *                     message permanently
         */
        @JavascriptInterface
        public void sendData(final String deepLink, final String eventName, final boolean collapse, final boolean closePermanent) {
            // Bridge calls arrive on a WebView background thread, so all view work is posted to
            // the main looper.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A close attribute or any deep link collapses the page; the single |
                        // evaluates both sides, which makes no difference for these values.
                        if (collapse | !deepLink.isEmpty()) {
                            toggle();
                        }
                        if (!eventName.isEmpty()) {
                            logEvent(eventName);
                        }
                        // The container is hidden for aiq-close-kill, or for a deep link when the
                        // payload has killOnDeepLinkClick set.
                        if (closePermanent | (!deepLink.isEmpty() && payload.optBoolean("killOnDeepLinkClick", false))) {
                            hide();
                        }
                        // The closePermanent flag is written into the payload and the host saves
                        // its campaigns, keeping the close beyond this view.
                        if (closePermanent) {
                            payload.put("closePermanent", true);
                            host.saveCampaigns();
                        }

                        // Page links are opened without extras and logged with an empty tag, apart
                        // from the payload's own deepLink, qgTag and qgPayload.
                        if (!deepLink.isEmpty()) {
                            sdk.setNotificationAndTime("lastClickNotification", notificationId);
                            logStateEventWithTag("qg_inapp_clicked", null, "");
                            openDeepLink(deepLink, null);
                        } else {
                            // A click with no page link falls back to the payload's own deep link;
                            // when that is empty too, only the click time is recorded.
                            onDeepLinkClicked();
                        }
                    } catch (JSONException exception) {
                        SdkUtils.logException(exception, "InAppContainer", "Send custom inApp data exception");
                    }
                }
            });
        }

        /**
         * Toggles the inApp message based on it's current state and logs an event depending on the
         * transition state
         */
        void toggle() {
            // Reads the backdrop's visibility, which slideOut only sets to GONE at the end of its
            // animation.
            int visibility = htmlContainer.getVisibility();
            if (visibility == VISIBLE) {
                logStateEvent("qg_inapp_toggled", "close");
                slideOut();
                if (payload.optBoolean("killOnCollapse", false)) {
                    hide();
                }
            } else if (visibility == GONE) {
                logStateEvent("qg_inapp_toggled", "open");
                // The icon layer is hidden while the page is open; slideOut brings it back.
                rootLayout.setVisibility(GONE);
                slideIn();
                InAppManager.ActivityState activityState;
                if (host.activityStates.containsKey(context)) {
                    activityState = host.activityStates.get(context);
                } else {
                    activityState = InAppManager.ActivityState.NOT_CREATED;
                }
                // Only a resumed activity records the campaign id as expanded with the host;
                // unknown contexts count as NOT_CREATED.
                if (activityState == InAppManager.ActivityState.RESUMED)
                    host.expandedInAppIds.add(payload.optLong("notificationId"));
            }
        }
    }
    /**
     * Full-screen, half-transparent backdrop holding one CardLayout; its visibility is the card's
     * open or closed state, read by toggle().
     */
    class CardContainer extends RelativeLayout {

        /**
         * The card content; the slides move only this, and onClick compares against it to toggle
         * on a tap.
         */
        private final CardLayout cardLayout;

        private CardContainer(Context context) {
            super(context);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(CENTER_VERTICAL);
            params.addRule(CENTER_HORIZONTAL);
            this.setLayoutParams(params);

            cardLayout = new CardLayout(context);
            this.addView(cardLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The card starts GONE, so the first toggle opens it.
            setVisibility(GONE);
            this.setBackgroundColor(Color.BLACK);
            this.getBackground().setAlpha(128);

            // This local cardSize only sets the content description; it assumes fbCreative and
            // fb_push_card are present, as CardLayout also does.
            String cardSize = payload.optJSONObject("fbCreative").optJSONObject("fb_push_card").optString("size", "medium");

            if (cardSize.equals("large")) {
                this.setContentDescription("inapp_full");
            } else if (cardSize.equals("medium")) {
                this.setContentDescription("inapp_medium");
            } else {
                this.setContentDescription("inapp_small");
            }
        }

        /**
         * The backdrop appears at once and the card slides in from one screen width to the left.
         */
        private void slideIn() {
            cardContainer.setVisibility(VISIBLE);
            Animation animation = createSlideAnimation(-displayMetrics.widthPixels, 0);
            cardLayout.startAnimation(animation);
        }

        /**
         * Slides the card out to the left; the backdrop is hidden and the icon layer shown again
         * only when the animation ends.
         */
        private void slideOut() {
            Animation animation = createSlideAnimation(0, -displayMetrics.widthPixels);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ending here keeps the backdrop visible during the slide, so toggle() sees
                    // the card as open until it has gone.
                    cardContainer.setVisibility(GONE);
                    rootLayout.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cardLayout.startAnimation(animation);
        }

        /**
         * Toggles the inApp message based on it's current state and logs an event depending on the
         * transition state
         */
        void toggle() {
            // Same scheme as the other toggles: VISIBLE closes and GONE opens, and a close may
            // also hide the container through killOnCollapse.
            int visibility = cardContainer.getVisibility();
            if (visibility == VISIBLE) {
                logStateEvent("qg_inapp_toggled", "close");
                slideOut();
                if (payload.optBoolean("killOnCollapse", false)) {
                    hide();
                }
            } else if (visibility == GONE) {
                logStateEvent("qg_inapp_toggled", "open");
                // The icon layer is hidden while the card is open; slideOut's end listener shows
                // it again.
                rootLayout.setVisibility(GONE);
                slideIn();
                InAppManager.ActivityState activityState;
                if (host.activityStates.containsKey(context)) {
                    activityState = host.activityStates.get(context);
                } else {
                    activityState = InAppManager.ActivityState.NOT_CREATED;
                }
                // The id is added only when the host reports this context as RESUMED.
                if (activityState == InAppManager.ActivityState.RESUMED) {
                    host.expandedInAppIds.add(payload.optLong("notificationId"));
                }
            }
        }
    }

    /**
     * This class reads the json to styles, sets the title, body, actions and background to
     * scaffold a card view
     */
    class CardLayout extends LinearLayout {

        HeroView heroView;
        BodyView bodyView;
        ActionsView actionsView;

        /**
         * Builds the card in a fixed top-to-bottom order of hero, body and actions, each only if
         * its JSON object is present. The shared random, fbCreative, fbCard and cardSize are set
         * first because the section constructors read them.
         */
        public CardLayout(Context context) {
            super(context);
            // SHA1PRNG is asked for by name, and the default SecureRandom is the fallback when
            // that algorithm is not available.
            try {
                random = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                random = new SecureRandom();
            }
            // fbCreative and fb_push_card are assumed present; a missing one makes the next call
            // fail on null.
            fbCreative = payload.optJSONObject("fbCreative");
            fbCard = fbCreative.optJSONObject("fb_push_card");

            // Stored in the container field so applyBackground can choose content descriptions for
            // the sections built next.
            cardSize = fbCard.optString("size", "medium");

            this.setOrientation(LinearLayout.VERTICAL);
            this.setGravity(Gravity.CENTER_VERTICAL);

            // Sections are added only for present objects, and the corner flags in each section
            // use fbCard.has to round the outer edges of whichever sections exist.
            if (fbCard.optJSONObject("hero") != null) {
                heroView = new HeroView(context);
                RelativeLayout.LayoutParams heroParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                this.addView(heroView, heroParams);
            }

            if (fbCard.optJSONObject("body") != null) {
                bodyView = new BodyView(context);
                RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                addView(bodyView, bodyParams);
            }

            if (fbCard.optJSONObject("actions") != null) {
                actionsView = new ActionsView(context);
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                addView(actionsView, actionParams);
            }
            // Random ids can collide, though only rule anchors within each section depend on them.
            this.setId(random.nextInt());
        }

        /**
         * Clamps the card size and scales it for the given card size name
         * @param size is the available width and height
         * @param sizeString is the string which tells us wether to scale by small medium or large
         * @return the scaled width and height
         */
        private float[] scaleForSize(float[] size, String sizeString) {
            // Works in dp: the available size is capped at 400 x 700 and then scaled by size name.
            // For example, 360 x 640 as "medium" gives 0.83·360 = 298.8 wide and 0.9·640 = 576
            // high, while "large" and unknown names keep the capped size.
            final float kMaxWidth = 400.0f;
            final float kMaxHeight = 700.0f;
            final float width = Math.min(kMaxWidth, size[0]);
            final float height = Math.min(kMaxHeight, size[1]);

            // Names are matched case-insensitively here, although other code compares "medium" and
            // "large" exactly.
            if ("small".equalsIgnoreCase(sizeString)) {
                return new float[]{(float)(0.75 * width), (float)(0.7 * height)};
            } else if ("medium".equalsIgnoreCase(sizeString)) {
                return new float[]{(float)(0.83 * width), (float)(0.9 * height)};
            } else if ("large".equalsIgnoreCase(sizeString)) {
                return new float[]{width, height};
            }
            return new float[]{width, height};
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures in several passes: padding sets the card width, then the hero height is
            // worked out from what the body and actions leave of the scaled height, and a last
            // pass measures with that height.
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The parent size is converted from pixels to dp so scaleForSize's caps are in dp.
            float[] baseSize = new float[]{
                    parentWidth / metrics.density,
                    parentHeight / metrics.density};
            float[] scaledSize = scaleForSize(baseSize, fbCard.optString("size", "medium"));

            // Scaled back to pixels, so at density 3 a 298.8 dp width is 896.4 px.
            scaledSize[0] = scaledSize[0] * metrics.density;
            scaledSize[1] = scaledSize[1] * metrics.density;
            // Equal side padding narrows the card to the scaled width; with a 1080 px parent that
            // is (1080 − 896.4) / 2, which rounds to 92 px on each side.
            int horizontalPadding = Math.round((parentWidth - scaledSize[0]) / 2);
            this.setPadding(horizontalPadding, 0, horizontalPadding, 0);

            // Without a hero "height", the natural wrap height is the upper limit and the factor
            // stays 1; with one, the factor is that height and there is no limit.
            int maxHeroViewHeight = Integer.MAX_VALUE;
            float heroHeight = 1;

            if (heroView != null) {
                // A missing hero height (optDouble returns the -1 default) triggers an extra
                // wrap_content pass to learn the hero's natural height.
                if (fbCard.optJSONObject("hero").optDouble("height", -1) == -1) {
                    heroView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    maxHeroViewHeight = heroView.getMeasuredHeight();
                } else {
                    heroHeight = (float) fbCard.optJSONObject("hero").optDouble("height", 1);
                }
                // The hero is measured at zero height so the body and actions report their own
                // heights without it.
                heroView.getLayoutParams().height = 0;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int bodyHeight = 0;
                int actionViewHeight = 0;

                if (bodyView != null) {
                    bodyHeight = bodyView.getMeasuredHeight();
                }

                if (actionsView != null) {
                    actionViewHeight = actionsView.getMeasuredHeight();
                }

                // Hero height is the scaled card height minus body and actions, times |height
                // factor|. For example, (1728 − 300 − 150) × 0.5 = 639 px.
                int heroViewHeight = Math.round((Math.round(scaledSize[1]) - bodyHeight - actionViewHeight) * Math.abs(heroHeight));
                // Medium cards always use a square hero, as tall as its measured width, whatever
                // the calculation above gave.
                if (fbCard.optString("size", "medium").equals("medium")) {
                    heroView.getLayoutParams().height = heroView.getMeasuredWidth();
                } else if (fbCard.optJSONObject("hero").optJSONObject("background").optString("_type", "Image").equals("Image")) {
                    heroView.getLayoutParams().height = Math.min(heroViewHeight, maxHeroViewHeight);
                } else {
                    // Colour heroes are sized to their title plus 80 px.
                    heroView.getLayoutParams().height = heroView.titleView.getMeasuredHeight() + 80;
                }
            }

            // The final pass measures the whole card with the hero height just chosen.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * This class will create a view that is going to hold our hero images or solid background view
     */
    class HeroView extends RelativeLayout implements View.OnClickListener {
        /**
         * Hero section: a background layer filling the view with a title placed over it; it rounds
         * only the corners on the outer edge of the card.
         */
        final FrameLayout heroBackground;
        final TextView titleView;

        /**
         * Corner bits as in clipRoundedCorners: the top two corners, or all four when the hero is
         * the only section.
         */
        int cornerFlags;
        float cornerRadius;
        final RectF bounds;
        final Path clipPath;

        /**
         * Reads contentInset, cornerRadius and the hero object from fbCard, converting dp values
         * with the display density; the background is applied before the title so the title rules
         * can anchor to the background's id.
         */
        public HeroView(Context context) {
            super(context);
            // contentInset defaults to 10 dp and is rounded to whole pixels, for example 10 × 2.75
            // = 27.5, which rounds to 28.
            int _contentInset = (int) Math.round(fbCard.optDouble("contentInset", 10) * displayMetrics.density);
            JSONObject heroObject = fbCard.optJSONObject("hero");
            JSONObject contentObject = heroObject.optJSONObject("content");

            String _contentAlign = heroObject.optString("contentAlign", "center");

            heroBackground = new FrameLayout(context);
            // applyBackground gives heroBackground an id, which the ALIGN_TOP and ALIGN_BOTTOM
            // rules below depend on.
            applyBackground(context, heroBackground, heroObject.optJSONObject("background"));

            titleView = new TextView(context);
            titleView.setContentDescription("inapp_small_title");
            // A missing content object still gives the title an id and leaves it empty.
            styleText(titleView, contentObject);

            cornerFlags = 0;
            // The hero rounds all four corners only when there is neither a body nor an actions
            // section below it.
            if (!fbCard.has("body") && !fbCard.has("actions")) {
                cornerFlags = cornerFlags | 1 | 2 | 4 | 8;
            } else {
                cornerFlags = cornerFlags | 1 | 2;
            }

            bounds = new RectF();
            clipPath = new Path();
            // Radius defaults to 16 dp and is scaled to pixels on the next line.
            cornerRadius = (float) fbCard.optDouble("cornerRadius", 16);
            cornerRadius = context.getResources().getDisplayMetrics().density * cornerRadius;

            this.addView(heroBackground, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textParams.setMargins(_contentInset, _contentInset, _contentInset, _contentInset);

            // Unknown contentAlign values centre the title vertically, the same as "center".
            if ("top".equalsIgnoreCase(_contentAlign)) {
                textParams.addRule(ALIGN_TOP, heroBackground.getId());
            } else if ("center".equalsIgnoreCase(_contentAlign)) {
                textParams.addRule(CENTER_VERTICAL);
            } else if ("bottom".equalsIgnoreCase(_contentAlign)) {
                textParams.addRule(ALIGN_BOTTOM, heroBackground.getId());
            } else {
                textParams.addRule(CENTER_VERTICAL);
            }

            this.addView(titleView, textParams);
            this.setId(random.nextInt());
            // Without this the view would skip its own draw(), and the corner clip in draw() would
            // never be applied.
            this.setWillNotDraw(false);
            this.setOnClickListener(this);

            // With creativeCloseButton set, a no-shadow close icon at the hero's top right
            // collapses the card, but it does not hide the container.
            if (payload.optBoolean("creativeCloseButton", false)) {
                CreativeCloseIcon closeIcon = new CreativeCloseIcon(context, dismissIconSize);
                closeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleExpansion();
                    }
                });
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(closeIcon.getLayoutParams());
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                int closeIconMargin = SdkUtils.dpToPx(edgeInset);
                iconParams.setMargins(0, closeIconMargin, closeIconMargin, 0);
                this.addView(closeIcon, iconParams);
            }
        }

        /**
         * Measures twice: first with the background filling the view, then with the background set
         * to at least the title height plus padding, so the title never overflows its background.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (heroBackground != null && titleView != null) {
                RelativeLayout.LayoutParams bgParams = (LayoutParams) heroBackground.getLayoutParams();
                if (bgParams == null) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Reset to MATCH_PARENT before each pass, so the previous pass's fixed height does
                // not carry over.
                bgParams.height = LayoutParams.MATCH_PARENT;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int heroAssetHeight = heroBackground.getMeasuredHeight();
                // basePadding is added as raw pixels above and below the title.
                int _contentHeight = titleView.getMeasuredHeight() + basePadding * 2;

                SdkUtils.log(LogLevel.DEBUG, "InAppContainer", "assetHeight : " + heroAssetHeight);
                SdkUtils.log(LogLevel.DEBUG, "InAppContainer", "contentHeight : " + _contentHeight);

                // For example, a 120 px background and a 150 px title plus 10 px padding give a
                // 160 px background.
                bgParams.height = Math.max(heroAssetHeight, _contentHeight);
                SdkUtils.log(LogLevel.DEBUG, "InAppContainer", "params height : " + bgParams.height);
            }
            // Runs in every case, including when the background or title is missing, so the view
            // is always measured.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The clip path is rebuilt after layout, only when the size or position has changed.
            super.onLayout(changed, left, top, right, bottom);
            clipRoundedCorners(changed, left, top, right, bottom, bounds, clipPath, cornerFlags, cornerRadius);
        }

        @Override
        public void draw(Canvas canvas) {
            // The clip is applied before drawing children, so the background image is cut to the
            // rounded corners.
            clipCanvas(canvas, cornerFlags, clipPath);
            super.draw(canvas);
        }

        @Override
        public void onClick(View view) {
            // A tap on the hero collapses the card and follows no link; killOnDeepLinkClick still
            // hides the container.
            toggleExpansion();
            if (payload.optBoolean("killOnDeepLinkClick", false)) {
                hide();
            }
        }
    }

    /**
     * This class will create a view that holds the body of the inApp card view
     */
    class BodyView extends RelativeLayout implements View.OnClickListener {
        /**
         * Body section: a background layer stretched to the height of the styled body text, with
         * the text drawn on top.
         */
        final JSONObject bodyObject;
        final JSONObject backgroundObject;
        final JSONObject contentObject;

        int cornerFlags;
        float cornerRadius;
        final RectF bounds;
        final Path clipPath;

        /**
         * Same inset, radius and background rules as the hero; the corner flags round the top only
         * without a hero and the bottom only without actions.
         */
        public BodyView(Context context) {
            super(context);
            int _contentInset = (int) Math.round(fbCard.optDouble("contentInset", 10) * displayMetrics.density);
            bodyObject = fbCard.optJSONObject("body");

            backgroundObject = bodyObject.optJSONObject("background");
            contentObject = bodyObject.optJSONObject("content");

            // A body between a hero and actions gets no rounded corners.
            cornerFlags = 0;

            // Each outer edge is rounded only when no other section sits on that side.
            if (!fbCard.has("hero")) {
                cornerFlags = cornerFlags | 1 | 2;
            }

            if (!fbCard.has("actions")) {
                cornerFlags = cornerFlags | 4 | 8;
            }

            bounds = new RectF();
            clipPath = new Path();
            cornerRadius = (float) fbCard.optDouble("cornerRadius", 16);
            cornerRadius = context.getResources().getDisplayMetrics().density * cornerRadius;

            FrameLayout backgroundBody = new FrameLayout(context);
            // The background is styled first, but the text view is added after it, so the text
            // draws on top.
            applyBackground(context, backgroundBody, backgroundObject);

            TextView bodyTextView = new TextView(context);
            bodyTextView.setContentDescription("inapp_message");
            // styleText gives bodyTextView an id even without content, so the alignment rules
            // below always have an anchor.
            styleText(bodyTextView, contentObject);

            bodyTextView.setPadding(_contentInset, _contentInset, _contentInset, _contentInset);

            // The background is pinned to the text's top and bottom, so it is exactly as tall as
            // the padded text.
            RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bgParams.addRule(ALIGN_TOP, bodyTextView.getId());
            bgParams.addRule(ALIGN_BOTTOM, bodyTextView.getId());

            this.addView(backgroundBody, bgParams);
            this.addView(bodyTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            this.setId(random.nextInt());
            // Needed so draw() runs and the rounded clip is applied.
            this.setWillNotDraw(false);
            this.setOnClickListener(this);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            clipRoundedCorners(changed, left, top, right, bottom, bounds, clipPath, cornerFlags, cornerRadius);
        }

        @Override
        public void draw(Canvas canvas) {
            clipCanvas(canvas, cornerFlags, clipPath);
            super.draw(canvas);
        }

        /**
         * Like the hero, a tap collapses the card, and the container is hidden if
         * killOnDeepLinkClick is set.
         */
        @Override
        public void onClick(View view) {
            toggleExpansion();
            if (payload.optBoolean("killOnDeepLinkClick", false)) {
                hide();
            }
        }
    }

    /**
     * This class defines a widget that controls the button actions using LinearLayouts to align
     * the content vertically or horizontally
     */
    class ActionsView extends RelativeLayout implements View.OnClickListener {
        /**
         * Actions section: a row or column of buttons over a background layer, taking its settings
         * from fbCard.actions.
         */
        final JSONObject actionsObject;
        final LinearLayout actionsLayout;
        final JSONArray actionArray;
        final JSONObject pushPayload;
        /**
         * Stays null when the actions object has no "actions" array; onClick reads buttons.length.
         */
        ActionButton[] buttons;

        /**
         * The bottom corners are always rounded, and the top ones only when there is no hero or
         * body.
         */
        int cornerFlags = 0;
        float cornerRadius;
        final RectF bounds;
        final Path clipPath;

        public ActionsView(Context context) {
            super(context);
            // All four corners are rounded only when the buttons are the card's only section.
            if (!fbCard.has("hero") && !fbCard.has("body")) {
                cornerFlags = cornerFlags | 1 | 2 | 4 | 8;
            } else {
                cornerFlags = cornerFlags | 4 | 8;
            }

            bounds = new RectF();
            clipPath = new Path();
            cornerRadius = (float) fbCard.optDouble("cornerRadius", 16);
            cornerRadius = context.getResources().getDisplayMetrics().density * cornerRadius;
            actionsObject = fbCard.optJSONObject("actions");
            // Insets and heights are given in dp and converted to rounded pixels; height defaults
            // to 44 dp and button corners to square.
            final int contentInset = (int) Math.round(actionsObject.optDouble("contentInset", 0) * displayMetrics.density);
            int topInset = (int) Math.round(actionsObject.optDouble("topInset", 0) * displayMetrics.density);
            int buttonTopMargin = 0;
            int buttonLeftMargin = 0;
            int buttonWidth = 0;
            // Every button weighs 1, so buttons share the row's width evenly in the horizontal
            // layout.
            int weight = 1;
            // With height 44 at density 3, each button is 132 px tall.
            int height = (int) Math.round(actionsObject.optDouble("height", 44) * displayMetrics.density);
            int radius = (int) Math.round(actionsObject.optDouble("cornerRadius", 0) * displayMetrics.density);

            actionsLayout = new LinearLayout(context);
            String layoutStyle = actionsObject.optString("layoutStyle", "horizontal");

            // Vertical stacks use full-width buttons with contentInset above each later one; any
            // other style is a horizontal row with contentInset to the left of each later one.
            if ("vertical".equalsIgnoreCase(layoutStyle)) {
                buttonWidth = LinearLayout.LayoutParams.MATCH_PARENT;
                buttonTopMargin = contentInset;
                actionsLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                buttonLeftMargin = contentInset;
                actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
            }

            // Button extras come from fb_push_payload in the creative, not from the payload's
            // qgPayload used by the other click paths.
            actionArray = actionsObject.optJSONArray("actions");
            pushPayload = fbCreative.optJSONObject("fb_push_payload");

            if (actionArray != null) {
                // One button per array entry, numbered from 1 in the content descriptions; a null
                // entry still builds a button with default styling.
                buttons = new ActionButton[actionArray.length()];
                for (int index = 0; index < actionArray.length(); index++) {
                    buttons[index] = new ActionButton(context, actionArray.optJSONObject(index), radius, contentInset);
                    buttons[index].setOnClickListener(this);
                    buttons[index].setContentDescription("inapp_button" + (index + 1));

                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, height);
                    buttonParams.weight = weight;
                    // The first button gets no margin, so contentInset appears only between
                    // buttons, while the layout padding supplies the outer spacing.
                    if (index > 0) {
                        buttonParams.setMargins(buttonLeftMargin, buttonTopMargin, 0, 0);
                    }
                    actionsLayout.addView(buttons[index], buttonParams);
                }
            }

            FrameLayout backgroundButton = new FrameLayout(context);
            // A missing background object makes applyBackground fail on null, since it reads the
            // object without checking.
            applyBackground(context, backgroundButton, actionsObject.optJSONObject("background"));
            actionsLayout.setId(random.nextInt());
            RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The background is pinned to the button layout's top and bottom, so it covers the
            // padding and every button row.
            bgParams.addRule(ALIGN_TOP, actionsLayout.getId());
            bgParams.addRule(ALIGN_BOTTOM, actionsLayout.getId());

            this.addView(backgroundButton, bgParams);
            // Top uses topInset, the other three sides contentInset, so the top gap can differ
            // from the rest.
            actionsLayout.setPadding(contentInset, topInset, contentInset, contentInset);
            this.addView(actionsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            this.setId(random.nextInt());
            // Needed so draw() applies the rounded clip to the background and buttons.
            this.setWillNotDraw(false);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            clipRoundedCorners(changed, left, top, right, bottom, bounds, clipPath, cornerFlags, cornerRadius);
        }

        @Override
        public void draw(Canvas canvas) {
            clipCanvas(canvas, cornerFlags, clipPath);
            super.draw(canvas);
        }

        /**
         * Maps the clicked button to an action entry: a single button uses entry 0, the first of
         * several uses entry 0, and any other button uses entry 1. An empty url only collapses the
         * card; otherwise the link opens with fb_push_payload extras and then the card collapses.
         */
        @Override
        public void onClick(View view) {
            // The click is recorded before the action is resolved, so even a button without a url
            // updates the last click.
            sdk.setNotificationAndTime("lastClickNotification", notificationId);
            Bundle payloadBundle = null;
            String deepLink;
            String qgTag;

            // The clicked-event index is 1 or 2, matching the entry used; the event is logged only
            // for a non-empty url.
            if (buttons.length == 1) {
                deepLink = actionArray.optJSONObject(0).optString("url", "");
                qgTag = actionArray.optJSONObject(0).optString("qgTag", "");

                if (!deepLink.isEmpty()) {
                    logActionEvent("qg_inapp_clicked", 1, qgTag);
                }
            } else {
                // Buttons after the second also resolve to entry 1, so the second and later
                // buttons share its url and tag.
                if (view != buttons[0]) {
                    deepLink = actionArray.optJSONObject(1).optString("url", "");
                    qgTag = actionArray.optJSONObject(1).optString("qgTag", "");

                    if (!deepLink.isEmpty()) {
                        logActionEvent("qg_inapp_clicked", 2, qgTag);
                    }
                } else {
                    deepLink = actionArray.optJSONObject(0).optString("url", "");
                    qgTag = actionArray.optJSONObject(0).optString("qgTag", "");

                    if (!deepLink.isEmpty()) {
                        logActionEvent("qg_inapp_clicked", 1, qgTag);
                    }
                }
            }
            SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "deepLink: `%s`", deepLink);

            // optString returns "" for a missing url, so this branch covers both unset and empty
            // links.
            if (deepLink.equals("")) {
                toggleExpansion();
            } else {
                // code to add extra payload as a bundle to the deeplink intent if a custom payload has been set
                if (pushPayload != null) {
                    try {
                        payloadBundle = SdkUtils.jsonToBundle(pushPayload);
                    } catch (JSONException e) {
                        SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
                    }
                }

                // The link is opened before the card collapses; opening errors are caught inside
                // openDeepLink.
                openDeepLink(deepLink, payloadBundle);
                toggleExpansion();
            }

            // Applies to every button tap, including taps with no url.
            if (payload.optBoolean("killOnDeepLinkClick", false)) {
                hide();
            }
        }
    }

    /**
     * This class builds a button with a background drawable based on the provided parameters in the
     * JSON object.
     */
    class ActionButton extends AppCompatButton {

        /**
         * Borderless-style button with padding on all sides, a rounded background and a darker
         * pressed state; colours default to a black fill with a #EEEEEE border of width 0.
         */
        ActionButton(Context context, JSONObject actionObject, float cornerRadius, int buttonPadding) {
            super(context, null, android.R.attr.borderlessButtonStyle);
            // Replaces the style's text transformation, so the label appears as given and is not,
            // for example, shown in capitals.
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            setPadding(0, 0, 0, 0);

            int darkColor, normalColor;
            // Both colours start at the same value; darkColor is worked out from normalColor
            // below.
            normalColor = darkColor = Color.parseColor(actionObject.optString("backgroundColor", "#000000"));

            int strokeWidth = (int) Math.round(actionObject.optDouble("borderWidth", 0) * displayMetrics.density);
            int strokeColor = Color.parseColor(actionObject.optString("borderColor", "#EEEEEE"));
            setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

            this.applyContent(actionObject.optJSONObject("content"));

            // The pressed colour keeps hue and saturation and halves the HSV value; for example,
            // grey #808080 (value about 0.50) becomes about 0.25.
            float[] hsv = new float[3];
            hsv[0] = 0;
            hsv[1] = 0;
            hsv[2] = 0;
            Color.colorToHSV(normalColor, hsv);

            // Halve the brightness for the pressed state
            hsv[2] *= 0.5;
            // The alpha passed is the colour's top byte, so the pressed colour keeps its
            // transparency.
            darkColor = Color.HSVToColor(normalColor >> 24, hsv);
            GradientDrawable normal = new GradientDrawable();

            normal.setCornerRadius(cornerRadius);
            normal.setShape(GradientDrawable.RECTANGLE);
            normal.setStroke(strokeWidth, strokeColor);
            normal.setColor(normalColor);

            GradientDrawable pressed = new GradientDrawable();
            pressed.setCornerRadius(cornerRadius);
            pressed.setShape(GradientDrawable.RECTANGLE);
            pressed.setStroke(strokeWidth, strokeColor);
            pressed.setColor(darkColor);

            // The pressed state is added first because a StateListDrawable uses the first match,
            // and WILD_CARD matches every state.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            drawable.addState(StateSet.WILD_CARD, normal);

            // The class is limited to Jelly Bean and up, so this check always takes setBackground;
            // setBackgroundDrawable is the older name for the same call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackground(drawable);
            } else {
                this.setBackgroundDrawable(drawable);
            }

            this.setWillNotDraw(false);
        }

        /**
         * Same styling rules as styleText, applied to the button itself; a null content object
         * leaves the label empty and sets no id.
         */
        private void applyContent(JSONObject contentObject) {
            if (contentObject == null) {
                return;
            }

            String text = contentObject.optString("text", "");
            this.setText(text);

            int textColor = Color.parseColor(contentObject.optString("color", "#000000"));
            this.setTextColor(textColor);

            this.setTextSize((float) contentObject.optDouble("size", 18));
            String font = contentObject.optString("font", "system-regular");
            if ("system-regular".equalsIgnoreCase(font)) {
                this.setTypeface(Typeface.DEFAULT);
            } else if ("system-light".equalsIgnoreCase(font)) {
                this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            } else if ("system-bold".equalsIgnoreCase(font)) {
                this.setTypeface(Typeface.DEFAULT_BOLD);
            } else if ("system-italic".equalsIgnoreCase(font)) {
                this.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            } else if ("system-bolditalic".equalsIgnoreCase(font)) {
                this.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            } else {
                this.setTypeface(Typeface.DEFAULT);
            }

            String align = contentObject.optString("align", "center");
            if ("left".equalsIgnoreCase(align)) {
                this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else if ("center".equalsIgnoreCase(align)) {
                this.setGravity(Gravity.CENTER);
            } else if ("right".equalsIgnoreCase(align)) {
                this.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            } else {
                this.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Logs a plain event carrying only the notification id; it is used for close events from the
     * badge icon, the dismiss drop and HTML page events.
     */
    public void logEvent(String eventName) {
        try {
            JSONObject object = new JSONObject();
            object.put("notificationId", notificationId);
            sdk.logEvent(eventName, object);
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
        }
    }

    /**
     * Builds the icon layer and the message view for a payload and adds them to the container.
     * Calls that read payload, host, rootLayout or dismissButton need this to have run first.
     */
    public void show(JSONObject payload, InAppManager host) throws Exception {
        this.host = host;
        this.payload = payload;
        // getLong throws when notificationId is missing, before any view is built.
        notificationId = payload.getLong("notificationId");
        messageType = payload.optInt("type", -1);
        // Type 0 returns with nothing built; rootLayout and dismissButton stay null.
        if (messageType == 0) {
            return;
        }

        // Created before the message builders because buildFloatingMessage adds the callout to it.
        rootLayout = new FrameLayout(context);

        DraggableIcon draggableIcon = new DraggableIcon(context);
        // An icon that fails to load throws out of show(), so no views are added.
        draggableIcon.loadImage(payload.getString("icon"));
        draggableIcon.setContentDescription("inapp_icon");

        // Failures while building a message are only logged, so the icon is still shown with
        // nothing to expand; unknown types land here too.
        try {
            switch (messageType) {
                case 1:
                    buildFloatingMessage();
                    break;
                case 3:
                    buildFullCard();
                    break;
                case 5:
                    buildHtmlView();
                    break;
                default:
                    throw new Exception("Not a valid message type");
            }
        } catch (Exception e) {
            Log.e(InAppContainer.class.getSimpleName(), "", e);
        }

        // The icon is added after the callout, so it draws above the callout where they overlap.
        rootLayout.addView(draggableIcon);

        // The optional badge close icon is placed near the icon's top right, and tapping it logs a
        // close event and hides the container.
        if (payload.optBoolean("badgeCloseButton", false)) {
            CloseIcon closeIcon = new CloseIcon(context, closeIconSize);
            LayoutParams layoutParams = (FrameLayout.LayoutParams) closeIcon.getLayoutParams();
            layoutParams.setMargins(SdkUtils.dpToPx(messageIconSize - basePadding - 2), 0, SdkUtils.dpToPx(basePadding), 0);
            rootLayout.addView(closeIcon, layoutParams);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logEvent("qg_inapp_closed");
                    hide();
                }
            });
        }
        // The dismiss target is added after the icon layer, so it draws above the dragged icon.
        this.addView(rootLayout);
        dismissButton = new DismissButton(context);
        this.addView(dismissButton);

        // Margin is in dp; the cap keeps room for three icon heights below it. For example, a 640
        // dp tall screen gives 640 − 144 = 496, so a margin of 600 becomes 496.
        margin = payload.optInt("margin", 0);
        // The screen height is converted from pixels to dp so the cap is in the same unit as the
        // margin.
        int maxAllowedHeight = SdkUtils.pxToDp(context, displayMetrics.heightPixels) - 3 * messageIconSize;

        if (margin > maxAllowedHeight) {
            margin = maxAllowedHeight;
        }

        // The layer fills the container and is moved down by the margin in pixels; dragStartY is
        // later measured against this same offset.
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rootLayout.setY(SdkUtils.dpToPixels(context, margin));
    }
}
