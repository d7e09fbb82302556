/*
 * Wraps org.json objects and arrays so callers can read them without checking for missing keys.
 * Both wrappers refuse a null source in their constructors. The array wrapper still throws
 * JSONException on a bad index or type, while the object's getters turn a missing key or an
 * unconvertible value into a default. Nested objects and arrays come back wrapped, so a caller can
 * walk a whole tree through these two types.
 */
package com.belriza.simplesearchlauncher.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Array wrapper whose getters pass JSONException through, unlike the object wrapper's getters.
     */
    public static class CheckedJsonArray {
        private JSONArray jsonArray;

        public CheckedJsonArray(JSONArray jsonArray) throws JSONException {
            if (jsonArray == null) {
                throw new JSONException("Given json array object must not be null.");
            }
            this.jsonArray = jsonArray;
        }

        /**
         * Throws JSONException when the index is out of range or the element is not an object, and
         * otherwise returns the element wrapped.
         */
        public CheckedJsonObject getJsonObject(int index) throws JSONException {
            return new CheckedJsonObject(jsonArray.getJSONObject(index));
        }

        public String getString(int index) throws JSONException {
            return jsonArray.getString(index);
        }

        public int length() {
            return jsonArray.length();
        }

        @Override
        public String toString() {
            return jsonArray != null ? jsonArray.toString() : "null";
        }
    }

    /**
     * Object wrapper whose typed getters never throw, returning null, 0 or false instead.
     */
    public static class CheckedJsonObject {
        private JSONObject json;

        public CheckedJsonObject(JSONObject json) throws JSONException {
            if (json == null) {
                throw new JSONException("Given json object must not be null.");
            }
            this.json = json;
        }

        public boolean has(String key) {
            return json.has(key);
        }

        /**
         * Returns null both when the key is absent and when the library can't give the value as a
         * string.
         */
        public String getString(String key) {
            String result = null;
            if (json.has(key)) {
                try {
                    result = json.getString(key);
                } catch (JSONException e) {
                    // pass
                }
            }
            return result;
        }

        /**
         * A result of 0 can't tell an absent key or unconvertible value from a stored zero; call
         * has first when that matters.
         */
        public int getInt(String key) {
            int result = 0;
            if (json.has(key)) {
                try {
                    result = json.getInt(key);
                } catch (JSONException e) {
                    // pass
                }
            }
            return result;
        }

        public long getLong(String key) {
            long result = 0;
            if (json.has(key)) {
                try {
                    result = json.getLong(key);
                } catch (JSONException e) {
                    // pass
                }
            }
            return result;
        }

        public double getDouble(String key) {
            double result = 0;
            if (json.has(key)) {
                try {
                    result = json.getDouble(key);
                } catch (JSONException e) {
                    // pass
                }
            }
            return result;
        }

        public boolean getBoolean(String key) {
            boolean result = false;
            if (json.has(key)) {
                try {
                    result = json.getBoolean(key);
                } catch (JSONException e) {
                    // pass
                }
            }
            return result;
        }

        /**
         * Returns null when the key is absent or its value is not a JSON object, so each level of
         * a nested read needs a null check.
         */
        public CheckedJsonObject getJsonObject(String key) {
            CheckedJsonObject result = null;
            if (json.has(key)) {
                try {
                    result = new CheckedJsonObject(json.getJSONObject(key));
                } catch (JSONException e) {
                    // pass
                }
            }
            return result;
        }

        /**
         * Returns null when the key is absent or its value is not a JSON array.
         */
        public CheckedJsonArray getJsonArray(String key) {
            CheckedJsonArray result = null;
            if (json.has(key)) {
                try {
                    result = new CheckedJsonArray(json.getJSONArray(key));
                } catch (JSONException e) {
                    // pass
                }
            }
            return result;
        }

        /**
         * Exposes the wrapped object for code that needs the plain org.json API.
         */
        public JSONObject getJSONObject() {
            return this.json;
        }

        @Override
        public String toString() {
            return json != null ? json.toString() : "null";
        }
    }

}
