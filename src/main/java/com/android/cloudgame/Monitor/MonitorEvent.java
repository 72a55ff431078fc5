/*
 * Collects an event's name and three key-value groups through chained put calls, then turns them
 * into one JSON object per flush and logs it at info level under the MonitorEvent tag. The groups
 * are never cleared, so later puts add to what is already there and a second flush logs the
 * earlier values again.
 */
package com.android.cloudgame.Monitor;

import com.android.cloudgame.utils.log.ALogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One monitoring event. There is no monitoring server to send it to, so flush writes it as one log
 * line: its name with its category, metric and extra maps as JSON.
 */
public class MonitorEvent {
    private static final String TAG = "MonitorEvent";
    private final String mName;
    /**
     * The three groups are separate maps, so the same key can appear in more than one; each
     * becomes its own nested JSON object.
     */
    private final Map<String, Object> mCategory = new HashMap<>();
    private final Map<String, Object> mMetric = new HashMap<>();
    private final Map<String, Object> mExtra = new HashMap<>();

    private MonitorEvent(String name) {
        mName = name;
    }

    /**
     * The constructor is private, so every event starts here with all three groups empty.
     */
    public static MonitorEvent create(String name) {
        return new MonitorEvent(name);
    }

    /**
     * A repeated key overwrites the earlier value in that group; returning this lets calls chain.
     */
    public MonitorEvent putExtra(String key, Object value) {
        mExtra.put(key, value);
        return this;
    }

    public MonitorEvent putExtra(Map<String, Object> extra) {
        mExtra.putAll(extra);
        return this;
    }

    public MonitorEvent putMetric(String key, Object value) {
        mMetric.put(key, value);
        return this;
    }

    public MonitorEvent putMetric(Map<String, Object> metric) {
        mMetric.putAll(metric);
        return this;
    }

    public MonitorEvent putCategory(String key, Object value) {
        mCategory.put(key, value);
        return this;
    }

    /**
     * The maps are read, not emptied, so flushing the same event twice logs identical content
     * twice.
     */
    public void flush() {
        JSONObject event = new JSONObject();
        try {
            event.put("event", mName);
            event.put("category", new JSONObject(mCategory));
            event.put("metric", new JSONObject(mMetric));
            event.put("extra", new JSONObject(mExtra));
        } catch (JSONException e) {
            ALogUtil.e(TAG, "flush " + mName + " failed: " + e.getMessage());
            return;
        }
        ALogUtil.i(TAG, event.toString());
    }
}
