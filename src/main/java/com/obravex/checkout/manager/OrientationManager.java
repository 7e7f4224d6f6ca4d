/*
 * Singleton orientation listener that tells one registered listener whenever the device angle
 * crosses 180 degrees between two successive readings. getInstance builds it from the first
 * context passed in and ignores the context on later calls. Readings arrive only after the
 * inherited enable() has been called.
 */
package com.obravex.checkout.manager;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationManager extends OrientationEventListener {

    private Context context;
    public interface OrientationChangeListener{
        void onOrientationChanged(int state);
    }

    private static final String TAG = OrientationManager.class.getName();
    private static OrientationManager instance;
    private int previousAngle;
    private OrientationChangeListener orientationChangeListener;

    /**
     * Private so that instances come only through getInstance.
     */
    private OrientationManager(Context context) {
        super(context);
        this.context = context;
    }


    public static OrientationManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationManager(context);
        }
        return instance;
    }

    @Override
    public void onOrientationChanged(int angle) {
        // Skipping unknown readings also leaves previousAngle unchanged, so the next valid reading
        // is compared with the last valid one.
        if (angle == ORIENTATION_UNKNOWN) {
            return; //phone is almost flat
        }

        // For example, previous 200 then 90 fires, previous 90 then 200 fires, and 170 then 175
        // does not. previousAngle starts at 0, so a first reading above 180 fires. The listener
        // always receives the constant 2.
        if ((previousAngle > 180 && angle >= 0 && angle < 180) || (previousAngle < 180 && angle <= 360 && angle > 180)) {
            if(orientationChangeListener != null)
                orientationChangeListener.onOrientationChanged(2);
        }

        previousAngle = angle;
    }

    public void setOrientationChangedListener(OrientationChangeListener listener) {
        this.orientationChangeListener = listener;
    }
}
