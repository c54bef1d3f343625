/*
 * Worker task that turns an event's extras map into a JSON string in params, stores the event,
 * then tries an upload under the send policy. The record is stored before the flush, so the same
 * run can upload it.
 */
package com.nd.analytics.core;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class SaveEventTask implements Runnable {
    final Analytics owner;
    
    private EventRecord event;

    public SaveEventTask(Analytics owner, EventRecord evt) {
        this.owner = owner;
        this.event = evt;
    }

    @Override
    public void run() {
        // Extras are serialised to JSON into params only when the map is non-empty. Otherwise
        // params is left as it was.
        if (event.extras != null && event.extras.size() > 0) {
            //把键值做成字符串填入
            Set<Map.Entry<String, String>> extentKeyVal = event.extras.entrySet();
            JSONObject jsonObject = new JSONObject();
            Iterator<Map.Entry<String, String>> iterator = extentKeyVal.iterator();
            Map.Entry<String, String> entry;
            String key;
            String val;
            //遍历Map，生成Json字符串
            while(iterator.hasNext()){
                entry = iterator.next();
                try {
                    key = entry.getKey();
                    val = entry.getValue();
                    // Keys and values are cut to their first 20 characters before the empty check.
                    // For example, a 25-character key keeps only its first 20.
                    if(null != key && key.length() > 20){
                        key = key.substring(0, 20);
                    }
                    if (null != val && val.length() > 20) {
                        val = val.substring(0, 20);
                    }
                    // Entries with a null or empty key or value are skipped. Two keys that become
                    // equal after cutting keep the value put last.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
                        jsonObject.put(key, val);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // If every entry was skipped, this stores "{}", the text of an empty JSONObject.
            event.params = jsonObject.toString();
        }

        AnalyticsStore.insertEventRecord(event);

        if (owner.flushBySendPolicy()) {
            AnalyticsConfig.touchLastTick();
        }
    }
}
