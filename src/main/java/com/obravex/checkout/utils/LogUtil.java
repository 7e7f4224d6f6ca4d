/*
 * Wraps android.util.Log behind static on/off switches, all false at start, so nothing is written
 * until some code sets them. openLog gates the d, v, i, w and e overloads, while lifeCycle,
 * lowMemory, web and adapter each check only their own flag, independent of openLog. Untagged
 * overloads write under the shared TAG, and tagged ones pass the caller's tag through. The
 * switches are plain static fields read on every call, so a change takes effect for the whole
 * process at once.
 */
package com.obravex.checkout.utils;

import android.util.Log;

public class LogUtil {

    /**
     * Default tag for the overloads that take no tag; the tagged overloads, lifeCycle and
     * lowMemory hand the caller's tag straight to android.util.Log instead.
     */
    private static String TAG = "Checkout";

    /**
     * open log module
     */
    public static boolean openLog = false;
    /**
     * When set together with a gate flag, each call first writes an extra error-level line naming
     * the calling class and its line number, read from index 1 of a fresh stack trace, since index
     * 0 is the LogUtil method itself.
     */
    public static boolean openDetailLog = false;
    /**
     * Gates only lifeCycle and is checked instead of openLog, so lifecycle lines can appear while
     * general logging is off.
     */
    public static boolean openLifeCycleLog = false;
    /**
     * Gates only lowMemory, which writes at warning level.
     */
    public static boolean openLowMemoryLog = false;
    /**
     * Gates both web overloads, which write at debug level.
     */
    public static boolean openWebApiLog = false;
    /**
     * Gates both adapter overloads, which also write at debug level.
     */
    public static boolean openAdapterLog = false;


    /**
     * Index 1 is the direct caller, so when a helper calls d, as TraceTime.end does, the helper's
     * class and line are reported, not those of the code that called the helper.
     */
    public static void d(String msg) {
        if (openLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                // The caller line goes out under the caller's class name as its tag, not under
                // TAG, so a logcat filter on TAG alone will not show it.
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.d(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (openLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.v(TAG, msg);
        }
    }

    /**
     * Unlike d, v, i and w, the three untagged e overloads print the caller line whenever openLog
     * is set, without checking openDetailLog.
     */
    public static void e(Exception e) {
        if (openLog) {
            Throwable throwable = new Throwable();
            throwable.fillInStackTrace();
            StackTraceElement[] mStackTrace = throwable.getStackTrace();
            Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            // Concatenating with an empty string logs e.toString(), that is the exception class
            // and message; the full trace goes to standard error through printStackTrace.
            Log.e(TAG, e + "");
            e.printStackTrace();
        }
    }

    public static void e(String msg) {
        if (openLog) {
            Throwable throwable = new Throwable();
            throwable.fillInStackTrace();
            StackTraceElement[] mStackTrace = throwable.getStackTrace();
            Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            Log.e(TAG, msg);
        }
    }

    /**
     * Passing the exception to Log.e makes Android append its stack trace to the same entry, so no
     * separate printStackTrace is needed here.
     */
    public static void e(String msg, Exception e) {
        if (openLog) {
            Throwable throwable = new Throwable();
            throwable.fillInStackTrace();
            StackTraceElement[] mStackTrace = throwable.getStackTrace();
            Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            Log.e(TAG, msg, e);
        }
    }

    public static void i(String msg) {
        if (openLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (openLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.w(TAG, msg);
        }
    }

    public static void d(String tag,String msg) {
        if (openLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.d(tag, msg);
        }
    }

    public static void v(String tag,String msg) {
        if (openLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.v(tag, msg);
        }
    }


    /**
     * The tagged e, unlike the untagged ones, adds the caller line only when openDetailLog is set.
     */
    public static void e(String tag,String msg) {
        if (openLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.e(tag, msg);
        }
    }

    public static void i(String tag,String msg) {
        if (openLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.i(tag, msg);
        }
    }

    public static void w(String tag,String msg) {
        if (openLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.w(tag, msg);
        }
    }



    /**
     * Lifecycle messages keep the caller's tag and are written at debug level.
     */
    public static void lifeCycle(String tag,String msg) {
        if (openLifeCycleLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.d(tag, msg);
        }
    }

    public static void lowMemory(String tag,String msg) {
        if (openLowMemoryLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.w(tag, msg);
        }
    }

    /**
     * Untagged web and adapter calls fall back to the shared TAG.
     */
    public static void web(String msg) {
        if (openWebApiLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.d(TAG, msg);
        }
    }
    public static void web(String tag,String msg) {
        if (openWebApiLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.d(tag, msg);
        }
    }

    public static void adapter(String msg) {
        if (openAdapterLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.d(TAG, msg);
        }
    }


    /**
     * Same as the untagged adapter call but with the caller's tag; like every gated method here,
     * nothing is built or written while its flag is false.
     */
    public static void adapter(String tag,String msg) {
        if (openAdapterLog) {
            if (openDetailLog) {
                Throwable throwable = new Throwable();
                throwable.fillInStackTrace();
                StackTraceElement[] mStackTrace = throwable.getStackTrace();
                Log.e(mStackTrace[1].getClassName(), "line >> " + mStackTrace[1].getLineNumber());
            }
            Log.d(tag, msg);
        }
    }
}
