/*
 * Holds the updater's progress as one JSON object saved under the updaterState storage key: the
 * stage, the index within that stage and the updates array. Each change saves the whole object at
 * once, so a NativeUpdaterState built later from storage resumes at the same stage and index.
 */
package com.melrania;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeUpdaterState {
    public static final int kGetUpdates = 0;
    public static final int kDownload = 1;
    public static final int kUnzip = 2;
    public static final int kApply = 3;
    JSONObject mData;

    /**
     * Falls back to an empty object when the stored value can't be parsed, so the stage and index
     * read through their defaults as get-updates and 0.
     */
    public NativeUpdaterState() {
        String value = Storage.getValue("updaterState");

        try {
            mData = new JSONObject(value);
        } catch (Exception e) {
            mData = new JSONObject();
        }

    }

    public void clear() {
        mData = new JSONObject();
        save();
    }

    public void save() {
        try {
            String json = mData.toString(4);
            Storage.setValue("updaterState", json);
        } catch (Exception ignored) {
        }

    }

    public int getStage() {
        return mData.optInt("stage", kGetUpdates);
    }

    public int getIndex() {
        return mData.optInt("index", 0);
    }

    public void setStageAndIndex(int stage, int index) {
        try {
            mData.put("stage", stage);
            mData.put("index", index);
            save();
        } catch (Exception ignored) {
        }

    }

    public int getCount() {
        JSONArray updates = mData.optJSONArray("updates");
        if (updates == null) {
            return 0;
        } else {
            return updates.length();
        }
    }

    /**
     * Returns null when no updates array is saved or the index is out of range.
     */
    public JSONObject getUpdate(int index) {
        JSONObject result = null;

        try {
            JSONArray updates = mData.optJSONArray("updates");
            result = updates.getJSONObject(index);
        } catch (Exception ignored) {
        }

        return result;
    }

    public void setUpdates(JSONArray updates) {
        try {
            mData.put("updates", updates);
            save();
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns a copy made through the string form with percent added, so callers can change it
     * without touching mData; null if that fails.
     */
    public JSONObject dataWithPercent(int percent) {
        JSONObject result = null;

        try {
            String json = mData.toString();
            result = new JSONObject(json);
            result.put("percent", percent);
        } catch (Exception ignored) {
        }


        return result;
    }
}
