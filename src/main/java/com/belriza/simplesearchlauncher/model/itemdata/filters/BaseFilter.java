/*
 * Keeps filter settings as a map of string keys to string values, which subclasses read and write
 * through typed helpers and which can be rendered as a query string. Boolean and double values are
 * stored as their text forms, and serialization writes just the map.
 */
package com.belriza.simplesearchlauncher.model.itemdata.filters;

import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseFilter implements Serializable {

    /**
     * The only state of a filter; an absent key means that setting is unset.
     */
    private HashMap<String, String> filterParams = new HashMap<String, String>();

    /**
     * @return true if at least one filter value is set.
     */
    public abstract boolean isActive();

    public String getFilterParamsUrlString() {

        // Joins entries as key=value with & between them, e.g. open=true and price=1,2 may give
        // "open=true&price=1,2"; order follows HashMap iteration, which is unspecified, nothing is
        // escaped, and an empty map gives an empty string.
        StringBuilder builder = new StringBuilder();

        // Build the url string with the filter parameters.
        for (Map.Entry<String, String> entry : filterParams.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }

            builder.append(entry.getKey() + "=" + entry.getValue());
        }

        return builder.toString();
    }

    public int getFilterParamsCount() {
        return filterParams.size();
    }

    protected String getFilterParam(String key) {
        return filterParams.get(key);
    }

    protected boolean getBooleanFilterParam(String key) {
        String valueStr = getFilterParam(key);
        // A missing or empty value reads as false, and any text other than "true" (in any letter
        // case) also reads as false.
        return TextUtils.isEmpty(valueStr) ? false : Boolean.valueOf(valueStr);
    }

    protected double getDoubleFilterParam(String key) {
        String valueStr = getFilterParam(key);
        // A missing or empty value reads as 0; text that is not a number makes Double.valueOf
        // throw NumberFormatException.
        return TextUtils.isEmpty(valueStr) ? 0 : Double.valueOf(valueStr);
    }

    protected void removeFilterParam(String key) {
        filterParams.remove(key);
    }

    protected void setFilterParam(String key, String value) {
        filterParams.put(key, value);
    }

    protected void setFilterParam(String key, double value) {
        setFilterParam(key, Double.toString(value));
    }

    protected void setFilterParam(String key, boolean value) {
        setFilterParam(key, Boolean.toString(value));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(filterParams);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        filterParams = (HashMap<String, String>)in.readObject();
    }

}
