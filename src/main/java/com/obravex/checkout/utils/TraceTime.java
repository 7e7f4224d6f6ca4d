/*
 * Measures elapsed wall-clock time between paired start and end calls and logs it through
 * LogUtil.d, so nothing appears unless LogUtil.openLog is set. A single shared instance, created
 * by the first getInstance call with that call's context, maps a key to its start time in
 * milliseconds; end subtracts, logs and removes the key. The no-argument forms use the calling
 * method's name as the key, taken from index 1 of a fresh stack trace.
 */
package com.obravex.checkout.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class TraceTime {

    public Context context ;
    public Toast toast;
    public static TraceTime trace;
    private final String TAG = "TraceTime";
    private Map<String, Long> traceMap = new HashMap<String,Long>();

    public TraceTime(Context context){
        this.context = context;
    }
    public static synchronized TraceTime getInstance(Context context){
        if(trace == null){
            trace = new TraceTime(context);
        }
        return trace;
    }

    public void start() {

        Throwable throwable = new Throwable();
        throwable.fillInStackTrace();
        String nameOfMethod = throwable.getStackTrace()[1].getMethodName();
        start(nameOfMethod);
    }

    public void start(String nameOfMethod)
    {
        // A second start with the same key, as in recursion, overwrites the earlier time.
        traceMap.put(nameOfMethod,System.currentTimeMillis());
    }

    public void end()
    {
        Throwable throwable = new Throwable();
        throwable.fillInStackTrace();
        String nameOfMethod = throwable.getStackTrace()[1].getMethodName();
        end("",nameOfMethod);
    }

    public void end(String marks)
    {
        Throwable throwable = new Throwable();
        throwable.fillInStackTrace();
        String nameOfMethod = throwable.getStackTrace()[1].getMethodName();
        end(marks,nameOfMethod);
    }
    public void end(String marks, String nameOfMethod)
    {
        try{
            long endTime = System.currentTimeMillis();
            // With no recorded start, get returns null and unboxing it to long throws
            // NullPointerException, which the catch turns into the no-start message.
            long startTime = traceMap.get(nameOfMethod);
            long time = endTime - startTime;
            LogUtil.d(TAG,"---------------------------");
            LogUtil.d(TAG,marks+"\n method > "+nameOfMethod+" and time >> "+time);
            LogUtil.d(TAG,"---------------------------");
            traceMap.remove(nameOfMethod);

        }catch (Exception e)
        {
            LogUtil.e("no start before");
        }
    }

}
