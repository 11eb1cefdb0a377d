package com.syleza.sdk;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One inbox entry: a type 4 in-app campaign with its read status. All entries are kept in a static
 * map keyed by notificationId and stored as one JSON object, so the status survives restarts.
 */
public class AiqInbox {

    public enum Status {
        UNREAD,
        READ,
        DELETED
    }

    public interface FetchCallback {
        void onFetched(AiqInbox[] inboxes);
    }

    static volatile Map<String, AiqInbox> inboxes = new LinkedHashMap<>();
    static int recordLimit = 50;

    private static final String INBOX_KEY = "aiqInboxes";

    Status status = Status.UNREAD;
    private final JSONObject data;

    private AiqInbox(JSONObject data) {
        this.data = data;
    }

    /**
     * The campaign's "inApp" object: notificationId, times and the message the server sent.
     */
    public JSONObject getData() {
        return data;
    }

    /**
     * Marks the entry READ or DELETED (or UNREAD again) and stores the inbox. A fetch since this
     * entry was read holds its own copy, which is marked too.
     */
    public void setStatus(Context context, Status status) {
        this.status = status;
        AiqInbox current = inboxes.get(Long.toString(data.optLong("notificationId")));
        if (current != null) {
            current.status = status;
        }
        saveInboxes(context);
    }

    static AiqInbox getAiqInbox(JSONObject campaign) {
        return new AiqInbox(campaign.optJSONObject("inApp"));
    }

    /**
     * The server's entries become the inbox; an entry already held keeps its status.
     */
    static synchronized void updateInboxes(Context context, Map<String, AiqInbox> fetched) {
        loadInboxes(context);
        Map<String, AiqInbox> merged = new LinkedHashMap<>();
        for (Map.Entry<String, AiqInbox> entry : fetched.entrySet()) {
            AiqInbox known = inboxes.get(entry.getKey());
            if (known != null) {
                entry.getValue().status = known.status;
            }
            merged.put(entry.getKey(), entry.getValue());
        }
        inboxes = merged;
        saveInboxes(context);
    }

    static synchronized void loadInboxes(Context context) {
        Map<String, AiqInbox> loaded = new LinkedHashMap<>();
        try {
            JSONObject stored = new JSONObject(SdkUtils.getStringPref(context, INBOX_KEY, "{}"));
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = stored.getJSONObject(key);
                AiqInbox inbox = new AiqInbox(item.getJSONObject("data"));
                inbox.status = Status.valueOf(item.getString("status"));
                loaded.put(key, inbox);
            }
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "AiqInbox", "Exception in loading inboxes: %s", e);
        }
        inboxes = loaded;
    }

    private static synchronized void saveInboxes(Context context) {
        try {
            JSONObject stored = new JSONObject();
            for (Map.Entry<String, AiqInbox> entry : inboxes.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("status", entry.getValue().status.name());
                item.put("data", entry.getValue().data);
                stored.put(entry.getKey(), item);
            }
            SdkUtils.putStringPref(INBOX_KEY, stored.toString(), context);
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "AiqInbox", "Exception in saving inboxes: %s", e);
        }
    }

    /**
     * Memory only: renewUserId clears the store and then loads the empty inbox.
     */
    static void clearAiqInbox() {
        inboxes = new LinkedHashMap<>();
    }

    /**
     * The inbox is filled by the campaign fetch (NotificationJobIntentService, "fdfqs"); this hands
     * its unread and read entries to the callback.
     */
    public static void fetchInboxMessages(Context context, FetchCallback callback) {
        callback.onFetched(QG.getInboxes(true, true, false));
    }
}
