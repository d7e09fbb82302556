/*
 * Keeps one float per string key and folds all stored values into a single total using a combiner,
 * such as adding or multiplying them. Callers update values with put and read the total with
 * getCombinedFactor. The combiner is chosen on each read rather than stored.
 */
package com.belriza.simplesearchlauncher.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Combines multiple factors into a single total factor.
 */
public class CombinedFactorHelper {

    private static class FactorHolder {
        float factor;
    }

    /**
     * A combiner is responsible to combine multiple factors into one.
     * The existing total factor is combined with the next factor.
     */
    public interface Combiner {
        float combine(float currentTotal, float factor);
    }

    public final static Combiner ADD_COMBINER = new Combiner() {
        @Override
        public float combine(float currentTotal, float factor) {
            return currentTotal + factor;
        }
    };

    public final static Combiner MULTIPLY_COMBINER = new Combiner() {
        @Override
        public float combine(float currentTotal, float factor) {
            return currentTotal * factor;
        }

    };

    private Map<String, FactorHolder> mFactorMap;

    public CombinedFactorHelper() {
        mFactorMap = new HashMap<String, FactorHolder>();
    }

    /**
     * A repeated key overwrites the held value in place, so each key counts once in the total.
     */
    public void put (String key, float factor) {
        FactorHolder factorHolder = mFactorMap.get(key);
        if (factorHolder == null) {
            factorHolder = new FactorHolder();
            mFactorMap.put(key, factorHolder);
        }
        factorHolder.factor = factor;
    }

    /**
     * With no keys the result is 0. With one key the result is that key's value, since the first
     * value seeds the total and the combiner is never called. Values are visited in HashMap
     * iteration order, which is not fixed.
     */
    public float getCombinedFactor (Combiner combiner) {
        boolean first = true;
        float total = 0;
        for (FactorHolder factorHolder : mFactorMap.values()) {
            if (first) {
                total = factorHolder.factor;
                first = false;
            } else {
                total = combiner.combine(total, factorHolder.factor);
            }
        }
        return total;
    }


}
