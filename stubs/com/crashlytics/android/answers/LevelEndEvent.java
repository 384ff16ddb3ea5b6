/*
 * Stand-in for Crashlytics Answers' level end event, with its score and success.
 */
package com.crashlytics.android.answers;

public class LevelEndEvent extends AnswersEvent {

    public void putLevelName(String levelName) {
        predefinedAttributes.put("levelName", levelName);
    }

    public void putScore(Number score) {
        predefinedAttributes.put("score", score);
    }

    public void putSuccess(boolean success) {
        predefinedAttributes.put("success", success);
    }
}
