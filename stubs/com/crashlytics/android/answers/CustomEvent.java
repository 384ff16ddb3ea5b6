/*
 * Stand-in for Crashlytics Answers' custom event, named by the app.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent {

    public CustomEvent(String name) {
        predefinedAttributes.put("name", name);
    }
}
