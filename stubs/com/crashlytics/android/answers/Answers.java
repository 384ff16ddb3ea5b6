/*
 * Stand-in for Crashlytics Answers, which no registry here serves and whose service can't be reached.
 * It sends nothing: each event it is given is written to the log under the tag "Answers".
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logLevelStart(LevelStartEvent event) {
        log(event);
    }

    public void logLevelEnd(LevelEndEvent event) {
        log(event);
    }

    private void log(AnswersEvent event) {
        Log.i("Answers", event.toString());
    }
}
