package welletix.com.myselftapeapp.Utility;

import java.lang.reflect.Field;

/**
 * A utility class to manage Processes.
 */
@SuppressWarnings( "unused" )
public final class ProcessUtils {

    private static final String TAG = ProcessUtils.class.getSimpleName();

    private ProcessUtils() { /* Stop this class from being instantiated elsewhere */ }

    /**
     * Returns the PID for a Process object.
     *
     * @param process The Process.
     * @return The PID from the Process object.
     * @throws NoSuchFieldException If the property you're looking for does not exist.
     * @throws IllegalAccessException If the property you're looking for cannot be accesed.
     */
    @SuppressWarnings( "JavaReflectionMemberAccess" )
    public static int getPid( Process process ) throws NoSuchFieldException, IllegalAccessException {
        // Reads the private field named pid from the runtime's Process implementation class. If
        // that class has no such field, NoSuchFieldException reaches the caller.
        Field field = process.getClass().getDeclaredField( "pid" );
        field.setAccessible( true );
        int PID = field.getInt( process );
        field.setAccessible( false );

        return PID;
    }

    /**
     * Kills the specified Process, finding the correct PID first.
     *
     * @param process The Process to kill.
     * @return If the Process was successfully killed.
     */
    public static boolean killProcess( Process process ) {
        if ( process == null ) {
            return false;
        }

        try {
            int PID = getPid( process );
            // SIGTERM can be caught or ignored by the target, so true means only that the signal
            // was sent, not that the process has ended.
            android.os.Process.sendSignal( PID , 15 /*SIGTERM*/ );
        } catch ( IllegalAccessException | NoSuchFieldException e ) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
