// Stand-in for the SafeDK instrumentation's logger, which is not served: only the d(String) that the
// instrumented code calls, written to android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
