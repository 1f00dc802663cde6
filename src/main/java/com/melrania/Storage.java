/*
 * Stores string values as one file per key under an FPStorage directory, with a lock object per
 * key around each read and write. On top of that it builds named queues, an index file of item
 * numbers plus one file per item, and state maps, one JSON object per state key whose fields are
 * changed by rewriting the whole object. Keys may contain slashes, which become subdirectories
 * created on demand.
 */
package com.melrania;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Storage {
    private static final String TAG = "Storage";
    private static String storagePath = null;
    /**
     * One lock per distinct key, created on first use and never removed.
     */
    private static Map<String, Object> keyLocks = new HashMap<>();

    /**
     * Allows only letters, digits, underscore, slash and hyphen, so queue_ev/_index passes while
     * any key with a dot, such as a.b, is rejected.
     */
    private static boolean isValidKey(String key) {
        String pattern = "^[a-zA-Z0-9_/-]*$";
        return key.matches(pattern);
    }

    private static String getStoragePath() {
        if (storagePath == null) {
            String nonAssetsPath = FileUtils.getSDCardFileReferenceForNonAssetFile("").toString();
            storagePath = nonAssetsPath + "/FPStorage/";
        }

        return storagePath;
    }

    /**
     * Returns null for an invalid key. Otherwise it makes the key's parent directory on every
     * call, so queue_ev/00000003 creates the queue_ev folder under FPStorage before any write.
     */
    public static String getStorageFilePath(String key) {
        String filePath = null;
        if (isValidKey(key)) {
            filePath = getStoragePath() + key;
            int lastSlashPos = filePath.lastIndexOf('/');
            if (lastSlashPos != -1) {
                String dirPath = filePath.substring(0, lastSlashPos);
                File dir = new File(dirPath);
                dir.mkdirs();
            }
        }

        return filePath;
    }

    /**
     * The map is guarded by its own monitor so two threads asking for the same new key get the
     * same lock object.
     */
    private static Object getKeyLock(String key) {
        Object keyLock = null;
        synchronized (keyLocks) {
            keyLock = keyLocks.get(key);
            if (keyLock == null) {
                keyLock = new Object();
                keyLocks.put(key, keyLock);
            }
        }

        return keyLock;
    }

    /**
     * A null value deletes the key's file instead of writing; an invalid key only logs an error.
     */
    public static void setValue(String key, String value) {
        String filePath = getStorageFilePath(key);
        if (filePath == null) {
            FPAPI.fpLog('e', TAG, "storage file path is null for key <" + key + ">, unable to set value <" + value + ">", new Exception());
        } else {
            synchronized (getKeyLock(key)) {
                if (value != null) {
                    try {
                        FileWriter fw = new FileWriter(filePath);
                        try {
                            fw.write(value);
                        } finally {
                            fw.close();
                        }
                    } catch (IOException e) {
                        FPAPI.fpLog('e', TAG, "Unable to write value", e);
                    }
                } else {
                    File file = new File(filePath);
                    file.delete();
                }

            }
        }
    }

    /**
     * Returns the whole file content, or null when the key is invalid, the file doesn't exist or
     * reading fails.
     */
    public static String getValue(String key) {
        String result = null;
        String filePath = getStorageFilePath(key);
        synchronized (getKeyLock(key)) {
            if (filePath != null) {
                File file = new File(filePath);
                if (!file.exists()) {
                    FPAPI.fpLog('w', TAG, "requested value for key <" + key + "> does not exist");
                } else {
                    BufferedReader bufferedReader = null;

                    try {
                        FileReader fr = new FileReader(filePath);
                        bufferedReader = new BufferedReader(fr);
                        int c;
                        StringBuffer stringBuffer = new StringBuffer();

                        while((c = bufferedReader.read()) != -1) {
                            stringBuffer.append((char) c);
                        }

                        result = stringBuffer.toString();
                    } catch (Exception e) {
                        FPAPI.fpLog('e', TAG, "Unable to read value", e);
                    } finally {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                FPAPI.fpLog('e', TAG, "Unable to close buffered reader", e);
                            }
                        }

                    }
                }
            }
        }

        return result;
    }

    private static String getQueueIndexKey(String queueName) {
        return "queue_" + queueName + "/_index";
    }

    private static String getQueueKey(String queueName, int item) {
        // Zero-padded to 8 digits, so item 42 of a queue named jobs is stored as
        // queue_jobs/00000042.
        String itemPaddedString = String.format("%08d", item);
        return "queue_" + queueName + "/" + itemPaddedString;
    }

    private static JSONArray readQueueIndex(String queueName) {
        String key = getQueueIndexKey(queueName);
        String queueStr = getValue(key);
        JSONArray queue = null;

        try {
            if (queueStr != null) {
                queue = new JSONArray(queueStr);
            }
        } catch (Exception e) {
            FPAPI.fpLog('e', TAG, "Unable to create queue", e);
        }

        return queue;
    }

    private static void writeQueueIndex(String queueName, JSONArray index) {
        String key = getQueueIndexKey(queueName);
        String queueStr = "";

        try {
            queueStr = index.toString(4);
        } catch (Exception e) {
            FPAPI.fpLog('e', TAG, "Unable to write queue string", e);
        }

        setValue(key, queueStr);
    }

    /**
     * Numbers the new item one past the last index entry, or 0 for a missing or empty index; with
     * index [3, 4] the value goes to item 5 and the index becomes [3, 4, 5]. The item file is
     * written before the index that lists it.
     */
    public static void appendQueue(String queueName, String value) {
        JSONArray queue = readQueueIndex(queueName);
        int n = 0;
        if (queue == null) {
            queue = new JSONArray();
        } else {
            int count = queue.length();
            if (count > 0) {
                n = queue.optInt(count - 1) + 1;
            }
        }

        String key = getQueueKey(queueName, n);
        queue.put(n);
        setValue(key, value);
        writeQueueIndex(queueName, queue);
    }

    /**
     * Returns the oldest item without removing it, or null when the queue is missing or empty.
     */
    public static String peekQueue(String queueName) {
        JSONArray queue = readQueueIndex(queueName);
        String result = null;
        if (queue != null && queue.length() > 0) {
            int n = queue.optInt(0);
            String key = getQueueKey(queueName, n);
            result = getValue(key);
        }

        return result;
    }

    /**
     * Reads and deletes the oldest item's file, then rewrites the index without its first entry;
     * with index [3, 4, 5] it returns item 3 and leaves [4, 5].
     */
    public static String popQueue(String queueName) {
        JSONArray queue = readQueueIndex(queueName);
        String result = null;
        int length = queue != null ? queue.length() : 0;
        if (queue != null && length > 0) {
            int n = queue.optInt(0);
            String key = getQueueKey(queueName, n);
            result = getValue(key);
            setValue(key, null);
            ArrayList<Integer> list = new ArrayList<>();

            for(int i = 1; i < length; ++i) {
                list.add(queue.optInt(i));
            }

            queue = new JSONArray(list);
            writeQueueIndex(queueName, queue);
        }

        return result;
    }

    /**
     * Synchronized on the class, like setState, so two changes to state objects cannot interleave
     * their read and write and lose a field. A stored value that fails to parse is discarded and
     * an empty object is written back.
     */
    public static synchronized void clearState(String stateKey, String key) {
        String json = getValue(stateKey);
        JSONObject data = null;
        if (json != null) {
            try {
                data = new JSONObject(json);
            } catch (Exception e) {
                FPAPI.fpLog('e', TAG, "Error when creating JSONObject for string <" + json + ">", e);
            }
        }

        if (data == null) {
            data = new JSONObject();
        }

        data.remove(key);
        json = data.toString();
        setValue(stateKey, json);
    }

    /**
     * Reads the state object, sets one string field and writes the whole object back; as in
     * clearState, an unparsable stored value is replaced by a fresh object holding only this
     * field.
     */
    public static synchronized void setState(String stateKey, String key, String value) {
        String json = getValue(stateKey);
        JSONObject data = null;
        if (json != null) {
            try {
                data = new JSONObject(json);
            } catch (Exception e) {
                FPAPI.fpLog('e', TAG, "Error when creating JSONObject for string <" + json + ">", e);
            }
        }

        if (data == null) {
            data = new JSONObject();
        }

        try {
            data.put(key, value);
        } catch (Exception e) {
            FPAPI.fpLog('e', TAG, "Error when putting key <" + key + ">, value <" + value + "> into JSONObject", e);
        }

        json = data.toString();
        setValue(stateKey, json);
    }

    /**
     * Returns null when the state file is missing or unparsable or the key is absent, logging an
     * error in the first two cases.
     */
    public static String getState(String stateKey, String key) {
        String state = null;
        String json = getValue(stateKey);
        if (json != null) {
            try {
                JSONObject data = new JSONObject(json);

                try {
                    state = data.getString(key);
                } catch (JSONException ignored) {
                }
            } catch (JSONException e) {
                FPAPI.fpLog('e', TAG, "Error when creating JSONObject for string <" + json + ">", e);
            }
        } else {
            FPAPI.fpLog('e', TAG, "Unable to get state for <" + stateKey + "> as value was null");
        }

        return state;
    }

    /**
     * Renames the state file to the new key's path, whose parent directory getStorageFilePath
     * creates first; returns false when the rename fails. Both keys must be valid, since an
     * invalid key gives a null path.
     */
    public static Boolean moveState(String stateKey, String newStateKey) {
        String pathName = getStorageFilePath(stateKey);
        File pathFile = new File(pathName);
        String newPathName = getStorageFilePath(newStateKey);
        File newPathFile = new File(newPathName);
        return pathFile.renameTo(newPathFile);
    }
}
