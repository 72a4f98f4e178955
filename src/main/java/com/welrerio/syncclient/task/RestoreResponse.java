/*
 * Turns a restore reply into SyncableItem objects, or wraps a single FileItem. The JSON
 * constructor reads "code" and the "data" array. For each entry it captures the name, snapshot,
 * description, order, properties and Base64-decoded content in final locals, which an anonymous
 * SyncableItem returns. Callers then walk the items through iterator, toArray or size.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.utils.Base64Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreResponse implements Iterable<SyncableItem> {
    private List<SyncableItem> items = new ArrayList<SyncableItem>();
    public int category;
    public int code;
    public InputStream stream;
    public JSONObject root;

    /**
     * Text that is not JSON is only logged, which leaves root null, code 0 and no items; category
     * is stored either way.
     */
    public RestoreResponse(int category, String data) {
        this.category = category;
        try {
            this.root = new JSONObject(data);
            this.code = root.optInt("code");
            JSONArray array = root.optJSONArray("data");
            if (array != null) {
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject json = array.optJSONObject(i);
                    final String name = json.optString("name");
                    final String snapshot = json.optString("snapshot");
                    final String description = json.optString("description");
                    // optLong gives 0 for a missing order; the boxed value is unboxed again by
                    // order().
                    final Long order = json.optLong("order");
                    InputStream stream = null;
                    String content = json.optString("content");
                    // The whole content is decoded into memory; when decode returns null, the
                    // item's stream is null.
                    byte[] contentArray = Base64Utils.decode(content);
                    if (contentArray != null) {
                        stream = new ByteArrayInputStream(contentArray);
                    }
                    // Every call to stream() returns this same instance, so callers share its read
                    // position.
                    final InputStream stream1 = stream;
                    QLog.log("RestoreResponse", " Woooo content Size :" + (contentArray != null ? contentArray.length : 0));
                    JSONObject jprop = json.optJSONObject("properties");
                    // Properties are copied as strings, and an entry without "properties" gets an
                    // empty map rather than null.
                    final Map<String, String> properties = new HashMap<String, String>();
                    if (jprop != null) {
                        Iterator<String> it = jprop.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = jprop.optString(key);
                            properties.put(key, value);
                        }
                    }

                    SyncableItem item = new SyncableItem() {

                        @Override
                        public String snapshot() {

                            return snapshot;
                        }

                        @Override
                        public long order() {

                            return order;
                        }

                        @Override
                        public String name() {

                            return name;
                        }

                        @Override
                        public Map<String, String> properties() {

                            return properties;
                        }

                        @Override
                        public InputStream stream() {

                            return stream1;
                        }

                        @Override
                        public String description() {

                            return description;
                        }

                        // Each parsed item reports category 0 and no overwrite, whatever category
                        // this response was built with.
                        @Override
                        public int category() {

                            return 0;
                        }

                        @Override
                        public boolean overwrite() {

                            return false;
                        }
                    };
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public Iterator<SyncableItem> iterator() {
        return items.iterator();
    }

    public SyncableItem[] toArray() {
        return items.toArray(new SyncableItem[0]);
    }
    public int size() {
        return items.size();
    }

    /**
     * Wraps one FileItem as the only item; root stays null and code stays 0.
     */
    public RestoreResponse(int category, FileItem file) {
        this.category = category;
        items.add(file);
    }
}
