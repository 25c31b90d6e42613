/*
 * Watches the device tilt through an OrientationEventListener and reports each switch between
 * landscape and portrait to a client Handler through a Messenger. A caller starts it with the
 * Intent from makeIntent, which carries that Messenger. onStartCommand stores the Messenger, and
 * the listener built in onCreate calls sendMessage with arg1 0 for landscape or 1 for portrait.
 * Readings that arrive before a Messenger is stored are not delivered.
 */
package welletix.com.myselftapeapp.Common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.OrientationEventListener;

import com.crashlytics.android.Crashlytics;

public class ScreenOrientationService extends Service {

    private final String TAG = getClass().getSimpleName();
    private static String EXTRA_MESSENGER = "MESSENGER";
    /**
     * Replaced on each start Intent and read by sendMessage; while it is null, messages are
     * silently skipped.
     */
    private volatile android.os.Messenger mMessageHandler;
    private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
    private OrientationEventListener mOrientationListener;
    /**
     * Ordinals match the quarter index computed in onOrientationChanged: 1 and 3 count as
     * landscape, 0 and 2 as portrait.
     */
    private enum SensorOrientation {PORTAIT,LANDSCAPE_RIGHT,PORTRAIT_UPSIDE_DOWN,LANDSCAPE_LEFT}

    public static Intent makeIntent(Context context, Handler handler)
    {
        Intent i = new Intent(context, ScreenOrientationService.class);
        android.os.Messenger m = new android.os.Messenger(handler);
        i.putExtra(EXTRA_MESSENGER, m);
        return i;
    }

    /**
     * Returning null makes this a started-only service; clients talk to it only through the
     * Messenger in the start Intent.
     */
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            // Starts outside the range 0..3, so the first known reading is always reported.
            private int lastOrientation = -1;
            @Override
            public void onOrientationChanged(int i) {
                // A device lying flat reports no angle: the last orientation stays.
                if (i == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Round the angle to the nearest quarter turn (0..3)
                int orientation = (((i + 45) / 90) % 4);
                // Examples: 44 gives 0, 45 gives 1, 350 gives 395 / 90 = 4, which % 4 wraps to 0.
                // Only a change of quarter is reported.
                if (lastOrientation != orientation) {
                    lastOrientation = orientation;
                    Log.d(TAG, "Orientation: " + orientation);
                    // For example, 90 degrees gives (135 / 90) % 4 = 1, which is landscape and
                    // sends 0; 180 gives 2, which is portrait and sends 1.
                    if(orientation == SensorOrientation.LANDSCAPE_LEFT.ordinal() || orientation == SensorOrientation.LANDSCAPE_RIGHT.ordinal())
                    {
                        Log.d(TAG, "LANDSCAPE");
                        sendMessage(0);
                    }else{
                        Log.d(TAG, "PORTRAIT");
                        sendMessage(1);
                    }
                }
            }
        };
        // Without orientation sensors the listener is dropped, so no messages are ever sent, and
        // onDestroy skips disable.
        if(mOrientationListener.canDetectOrientation())
        {
            mOrientationListener.enable();
        }else{
            mOrientationListener = null;
        }
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if(mOrientationListener != null)
            mOrientationListener.disable();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand()");
        Bundle extras = intent.getExtras();
        if (extras != null) mMessageHandler = (Messenger) extras.get(EXTRA_MESSENGER);
        // If the process is killed, the system restarts the service with the same Intent, so the
        // Messenger is read again.
        return START_REDELIVER_INTENT;
    }

    // orientation: 0 = landscape, 1 = portrait
    public void sendMessage(int orientation) {
        // A recycled Message starts with arg1 at 0, so the default branch leaves 0 in place.
        final Message msg = Message.obtain();
        switch (orientation) {
            case 1:
                msg.arg1 = 1;
                break;
            case 0:
                msg.arg1 = 0;
                break;
            default:
                break;
        }
        try {
            if(mMessageHandler!=null && msg != null)
                mMessageHandler.send(msg);
        } catch (RemoteException e) {
            // Thrown when the receiving Handler's side is gone; the error is logged and swallowed
            // so the listener keeps running.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }
}
