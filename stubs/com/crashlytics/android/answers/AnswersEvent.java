/*
 * Stand-in for Crashlytics Answers' event: its kind, its own attributes and the custom ones.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent {

    final Map<String, Object> predefinedAttributes = new LinkedHashMap<>();
    private final Map<String, Object> customAttributes = new LinkedHashMap<>();

    public void putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
    }

    public void putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + predefinedAttributes + customAttributes;
    }
}
