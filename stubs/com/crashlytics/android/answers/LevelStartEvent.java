/*
 * Stand-in for Crashlytics Answers' level start event.
 */
package com.crashlytics.android.answers;

public class LevelStartEvent extends AnswersEvent {

    public void putLevelName(String levelName) {
        predefinedAttributes.put("levelName", levelName);
    }
}
