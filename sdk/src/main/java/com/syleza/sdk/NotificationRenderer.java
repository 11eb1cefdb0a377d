/*
 * Turns one payload into one posted Android notification. A caller makes a renderer for a type,
 * calls setData and, if needed, applyFirstRunData, then render. post reads the payload through
 * StandardCreative, picks the Android id, sets up the channel or the pre-O priority and sound,
 * lays out the body, buttons and style for the type, and notifies. Every PendingIntent is a
 * broadcast to NotificationIntentProcessor carrying a copy of baseExtras, so the ids, channel and
 * qgPayload come back with every click, browse, delete and GIF switch.
 */
package com.syleza.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and posts one notification from a payload, or from one page, frame or screen of it. Taps
 * and buttons come back as broadcasts to NotificationIntentProcessor, which hands them to
 * NotificationJobIntentService with the actions and extras it reads.
 */
class NotificationRenderer {
    /**
     * Because every rich type shares this id, a new rich push replaces whatever rich notification
     * is on screen.
     */
    static final int RICH_NOTIFICATION_ID = 281739;
    /**
     * Types drawn again and again (pages, frames, screens) share one id, so each drawing replaces
     * the one before. The others post under their notificationId.
     */
    private static final List<String> RICH_TYPES = Arrays.asList("carousel", "slider", "animation",
            "internalGif", "gif", "dynamic");

    private final Context context;
    private final String type;
    private final Bitmap frame;
    private final boolean dualFrame;
    /**
     * Starts empty, so a renderer without setData reads every optX default.
     */
    private JSONObject data = new JSONObject();
    private boolean highlightNext;
    /**
     * Stays false unless applyFirstRunData sets it. In that case setOnlyAlertOnce(true) keeps an
     * update to an already shown notification silent.
     */
    private boolean alert;

    /**
     * These three are set at the start of each post, and extras and broadcast read them, so those
     * helpers only work after that point.
     */
    private int androidId;
    private long notificationId;
    private Bundle baseExtras;

    NotificationRenderer(Context context, String type) {
        this(context, type, null, false);
    }

    /**
     * A GIF frame: shown as the big picture, and in dual-frame mode as the large icon too.
     */
    NotificationRenderer(Context context, String type, Bitmap frame, boolean dualFrame) {
        this.context = context;
        this.type = type;
        this.frame = frame;
        this.dualFrame = dualFrame;
    }

    /**
     * Keeps a copy, since callers change the object between renderers. The carousel's blinking
     * next button is taken from NotificationJobIntentService.highlightNext at this moment.
     */
    void setData(JSONObject jsonObject) throws JSONException {
        // Going through text copies nested objects and arrays too, so later edits by the caller
        // don't reach this renderer.
        data = new JSONObject(jsonObject.toString());
        highlightNext = NotificationJobIntentService.highlightNext;
    }

    /**
     * The first showing of a payload alerts even when it replaces a notification on screen; other
     * drawings only update it quietly.
     */
    void applyFirstRunData(JSONObject jsonObject) {
        // A payload without firstRun counts as a first showing and alerts.
        alert = jsonObject.optBoolean("firstRun", true);
    }

    void render() {
        try {
            post();
        } catch (JSONException e) {
            // A malformed payload, such as a dynamic one missing both "cs" and "screens", surfaces
            // as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    private void post() throws JSONException {
        StandardCreative creative = new StandardCreative(data);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = creative.getNotificationId();
        // The payload's own type decides the id, falling back to the constructor type; the layout
        // below uses only the constructor type. The cast keeps the low 32 bits of notificationId.
        androidId = RICH_TYPES.contains(data.optString("type", type)) ? RICH_NOTIFICATION_ID : (int) notificationId;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel the payload names is used as it is; only a payload without one gets a new
            // channel here.
            if (creative.getChannelId().isEmpty()) {
                // Each push gets its own channel, carrying its importance and sound; a click or a
                // delete removes it again.
                creative.setChannelId("AIQUA_" + notificationId);
                NotificationChannel channel = new NotificationChannel(creative.getChannelId(),
                        context.getString(R.string.qg_channel_name), creative.isHeadsUp()
                        ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
                if (!creative.getSoundUrl().isEmpty()) {
                    channel.setSound(Uri.parse(creative.getSoundUrl()), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, creative.getChannelId());
        } else {
            // Before O there are no channels, so importance and sound are set on each notification
            // instead.
            builder = new Notification.Builder(context);
            builder.setPriority(creative.isHeadsUp() ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
            if (creative.getSoundUrl().isEmpty()) {
                // With no sound URL the system default sound plays.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            } else {
                builder.setSound(Uri.parse(creative.getSoundUrl()));
            }
        }

        // Every intent below starts from a copy of this bundle, so these ids reach every action.
        baseExtras = new Bundle();
        baseExtras.putInt("androidNotificationId", androidId);
        baseExtras.putString("androidNotificationChannelId", creative.getChannelId());
        baseExtras.putLong("notificationId", notificationId);
        if (creative.getQgPayload() != null) {
            baseExtras.putBundle("qgPayload", SdkUtils.jsonToBundle(creative.getQgPayload()));
        }

        // A payload for an incompatible network that is still shown (showTextOnly) shows text only.
        boolean images = creative.isCompatibleNetworkType();
        String title = creative.getTitle();
        String message = creative.getMessage();
        // The tap target: base extras plus the payload's deep link, if there is one.
        Bundle click = extras(creative.getDeepLink());
        Bitmap picture = frame;
        RemoteViews bigView = null;

        builder.setSmallIcon(R.drawable.qg_notification_icon)
                .setOnlyAlertOnce(!alert)
                .setDeleteIntent(broadcast(1, "notification_deleted", new Bundle(baseExtras)));
        if (!creative.getSubText().isEmpty()) {
            builder.setSubText(creative.getSubText());
        }
        if (!creative.getAccentColor().isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(creative.getAccentColor()));
        }
        // The large icon comes from the GIF frame in dual-frame mode, else from iconImage falling
        // back to imageUrl, and is skipped when the network is incompatible.
        Bitmap icon = dualFrame ? frame : images ? image(data.optString("iconImage", creative.getImageUrl()), 1f) : null;
        if (icon != null) {
            builder.setLargeIcon(icon);
        }

        // The type is matched ignoring case, but optJSONArray(type) below needs the exact key, so
        // "Carousel" finds no items.
        if ("carousel".equalsIgnoreCase(type) || "slider".equalsIgnoreCase(type)) {
            int pos = data.optInt("pos");
            JSONArray items = data.optJSONArray(type);
            if ("slider".equalsIgnoreCase(type)) {
                // One item a page: its picture, its text, and a tap opens it.
                JSONObject item = items.getJSONObject(0);
                title = item.optString("title", title);
                message = item.optString("message", message);
                if (picture == null && images) {
                    picture = image(item.optString("image"), 1f);
                }
                click = extras(itemLink(item));
            } else {
                bigView = carouselView(items, title, message, images, data.optBoolean("isCarouselV2"));
            }
            builder.addAction(0, "Prev", broadcast(2, "notification_browsed", extras("notify://prev?pos=" + (pos - 1))));
            builder.addAction(0, highlightNext ? "Next \u203a" : "Next", broadcast(3, "notification_browsed", extras("notify://next?pos=" + (pos + 1))));
        } else if ("gif".equalsIgnoreCase(type) || "internalGif".equalsIgnoreCase(type)) {
            // A still with Play, or the playing frames with Pause: either switches through
            // NotificationIntentProcessor, which queues it as "pig".
            JSONObject content = data.optJSONObject(type);
            JSONArray frames = content == null ? null : content.optJSONArray("images");
            // contentImageUrl wins; otherwise the first URL of the type's "images" array, or none.
            String url = data.optString("contentImageUrl", frames == null ? "" : frames.optString(0));
            if (picture == null && images) {
                picture = image(url, 1f);
            }
            Bundle switchExtras = new Bundle();
            switchExtras.putString("type", type);
            // The whole payload goes back as "message", so the switch can redraw it without
            // fetching again.
            switchExtras.putString("message", data.toString());
            // The null action becomes "pig" in NotificationIntentProcessor. A "gif" still offers
            // Play, and any other GIF type offers Pause.
            builder.addAction(0, "gif".equalsIgnoreCase(type) ? "Play" : "Pause", broadcast(2, null, switchExtras));
        } else if ("animation".equalsIgnoreCase(type)) {
            if (picture == null && images) {
                picture = image(data.optString("contentImageUrl"), 1f);
            }
        } else if ("dynamic".equalsIgnoreCase(type)) {
            JSONObject content = data.getJSONObject("dynamic");
            // "cs" is preferred over "screens" when both exist.
            JSONArray screens = content.has("cs") ? content.getJSONArray("cs") : content.getJSONArray("screens");
            int screen = content.optInt("std", 0);
            if (picture == null && images) {
                picture = screenImage(content, screens.getString(screen));
            }
            // Next wraps around: with 3 screens and std 2, (2+1) % 3 gives 0.
            builder.addAction(0, "Next", broadcast(2, "notification_browsed", extras("notify://change?pos=" + (screen + 1) % screens.length())));
            builder.addAction(0, "Dismiss", broadcast(3, "actionClicked", extras("notify://dismiss")));
        } else {
            // basic, banner, copyText, fetchEmail, fetchPhone
            if (picture == null && images) {
                // With resizeImage the big image is fetched at the display density instead of 1.
                float scale = creative.isResizeImage() ? SdkUtils.getDensity(context) : 1f;
                picture = image(creative.getBigImageUrl(), scale);
                // A banner without a big image falls back to the plain image URL.
                if (picture == null && "banner".equalsIgnoreCase(type)) {
                    picture = image(creative.getImageUrl(), 1f);
                }
            }
            // One persistent flag serves whichever of the three copy or share modes applies.
            boolean persistent = data.optBoolean("persistent", false);
            if ("copyText".equalsIgnoreCase(type)) {
                click.putBoolean("copyCode", true);
                click.putBoolean("copyPersistent", persistent);
            } else if ("fetchEmail".equalsIgnoreCase(type)) {
                click.putBoolean("shareEmail", true);
                click.putBoolean("shareEmailPersistent", persistent);
            } else if ("fetchPhone".equalsIgnoreCase(type)) {
                click.putBoolean("sharePhoneNumber", true);
                click.putBoolean("sharePhoneNumberPersistent", persistent);
            }
            JSONArray actions = creative.getActions();
            // Payload buttons use slots 4, 5 and so on. These are the same slots carousel items
            // use, but the two branches never run together.
            for (int i = 0; actions != null && i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                Bundle actionExtras = extras(action.optString("deepLink"));
                actionExtras.putString("actionId", action.optString("id"));
                actionExtras.putBoolean("poll", creative.isPoll());
                builder.addAction(0, action.optString("text"), broadcast(4 + i, "notification_clicked", actionExtras));
            }
        }

        // The body tap uses slot 0 and the click bundle, which the branches above may have
        // replaced or extended.
        builder.setContentTitle(title).setContentText(message)
                .setContentIntent(broadcast(0, "notification_clicked", click));
        // Style order: the carousel view on N and later, else the big picture with the message as
        // summary, else expanded text.
        if (bigView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setStyle(new Notification.DecoratedCustomViewStyle()).setCustomBigContentView(bigView);
        } else if (picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }
        Notification notification = builder.build();
        // Before N the custom view is attached to the built notification directly, since
        // DecoratedCustomViewStyle doesn't exist there.
        if (bigView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notification.bigContentView = bigView;
        }
        // Posting under an id already on screen replaces that notification instead of adding one.
        manager.notify(androidId, notification);
    }

    /**
     * Three items side by side, each opening its own link; titles only in the v2 carousel, where
     * every item has text.
     */
    private RemoteViews carouselView(JSONArray items, String title, String message, boolean images, boolean v2) throws JSONException {
        // Three fixed slots, so items past the third are never shown.
        int[] itemIds = {R.id.qg_carousel_item_1, R.id.qg_carousel_item_2, R.id.qg_carousel_item_3};
        int[] imageIds = {R.id.qg_carousel_image_1, R.id.qg_carousel_image_2, R.id.qg_carousel_image_3};
        int[] textIds = {R.id.qg_carousel_text_1, R.id.qg_carousel_text_2, R.id.qg_carousel_text_3};
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.qg_notification_carousel);
        views.setTextViewText(R.id.qg_notification_title, title);
        views.setTextViewText(R.id.qg_notification_message, message);
        for (int i = 0; i < itemIds.length; i++) {
            // With fewer than three items the empty slots are hidden.
            if (i >= items.length()) {
                views.setViewVisibility(itemIds[i], View.GONE);
                continue;
            }
            JSONObject item = items.getJSONObject(i);
            Bitmap bitmap = images ? image(item.optString("image"), 1f) : null;
            if (bitmap != null) {
                views.setImageViewBitmap(imageIds[i], bitmap);
            }
            // An item without a title shows its message.
            views.setTextViewText(textIds[i], item.optString("title", item.optString("message")));
            views.setViewVisibility(textIds[i], v2 ? View.VISIBLE : View.GONE);
            // Items take slots 4 to 6, so each keeps its own link.
            views.setOnClickPendingIntent(itemIds[i], broadcast(4 + i, "notification_clicked", extras(itemLink(item))));
        }
        return views;
    }

    /**
     * The click link NotificationJobIntentService reads for a carousel or slider item.
     */
    private String itemLink(JSONObject item) {
        Uri.Builder link = new Uri.Builder().scheme("notify").authority("click")
                .appendQueryParameter("deepLink", item.optString("deepLink", "home"))
                .appendQueryParameter("pos", String.valueOf(item.optInt("pos")))
                .appendQueryParameter("type", type)
                .appendQueryParameter("closeNotificationOnItemClick", String.valueOf(data.optBoolean("closeNotificationOnItemClick")));
        // Optional fields go on the link only when the item has them, so the reader can tell
        // absent from empty.
        for (String name : new String[]{"image", "title", "message", "qgTag"}) {
            if (item.has(name)) {
                link.appendQueryParameter(name, item.optString(name));
            }
        }
        return link.build().toString();
    }

    /**
     * The first image of a dynamic screen, found as NotificationJobIntentService.preloadImages
     * finds it, at the scale it was preloaded with.
     */
    private Bitmap screenImage(JSONObject content, String screen) throws JSONException {
        JSONObject views = content.getJSONObject("views");
        JSONObject values = content.getJSONObject("values");
        // The first character of the screen string is dropped and the rest is split on "v". Each
        // piece is a key into values: "sv1v2" looks up "v1" and then "v2".
        for (String coordinate : screen.substring(1).split("v")) {
            String[] fields = values.getString("v" + coordinate).split("_");
            // Entries whose sixth field is "t" are passed over; the ninth field names the view to
            // look in.
            if ("t".equalsIgnoreCase(fields[5])) {
                continue;
            }
            // The token after "url" is itself a key in views, and its value is the image URL.
            List<String> tokens = Arrays.asList(views.getString(fields[8]).split("_"));
            int urlIndex = tokens.indexOf("url");
            if (urlIndex == -1) {
                continue;
            }
            int asrIndex = tokens.indexOf("asr");
            // The token after "asr" is the scale. A value that rounds to 0, such as 0.3, is
            // replaced by the display density.
            float scale = asrIndex == -1 ? 1f : Float.valueOf(tokens.get(asrIndex + 1));
            if (asrIndex != -1 && Math.round(scale) == 0) {
                scale = SdkUtils.getDensity(context);
            }
            return image(views.getString(tokens.get(urlIndex + 1)), scale);
        }
        // Null when no entry of the screen has an image, which leaves the text style.
        return null;
    }

    private Bitmap image(String url, float scale) {
        // An empty URL gives null without a fetch.
        if (url.isEmpty()) {
            return null;
        }
        try {
            return ImageLoader.fetch(context, url, scale);
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "NotificationRenderer", "Image %s not shown: %s", url, e);
            return null;
        }
    }

    private Bundle extras(String deepLink) {
        // A fresh copy each time, so extras added for one intent never reach another.
        Bundle extras = new Bundle(baseExtras);
        if (!deepLink.isEmpty()) {
            extras.putString("deepLink", deepLink);
        }
        return extras;
    }

    /**
     * Each PendingIntent of a push has its own slot, so their extras stay apart; drawing the same
     * push again updates them in place.
     */
    private PendingIntent broadcast(int slot, String action, Bundle extras) {
        Intent intent = new Intent(context, NotificationIntentProcessor.class);
        intent.setAction(action);
        intent.putExtras(extras);
        // FLAG_UPDATE_CURRENT swaps in the new extras when a matching PendingIntent already
        // exists; FLAG_IMMUTABLE is added only from M on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The request code is (int) notificationId * 31 + slot, so notificationId 10 with slot 2
        // gives 312.
        return PendingIntent.getBroadcast(context, (int) notificationId * 31 + slot, intent, flags);
    }
}
