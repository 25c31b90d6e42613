/*
 * Converts colon-separated timecodes to seconds as a double; a null input gives 0.
 */
package welletix.com.myselftapeapp.Utility;

public class TimeUtilility {
    private static final String TAG = TimeUtilility.class.getSimpleName();
    public static int SECONDS_IN_AN_HOUR = 3600;
    public static int SECONDS_IN_A_MINUTE = 60;

    private TimeUtilility() {
    }

    // Converts a timecode string (hh:mm:ss, mm:ss or ss) to seconds
    public static double timeStringToSeconds(String timeDateTimecode) {
        if( timeDateTimecode == null ) {
            return 0.0f;
        }

        double time_result = 0.0f;
        // Hours and minutes must be integers, while the last field may have a fraction. A string
        // with more than three fields matches no branch and returns 0, and a non-numeric field
        // throws NumberFormatException.
        String[] timeArray = timeDateTimecode.split(":");
        if( timeArray.length == 3 ) {
            String hrs = timeArray[0];
            String minutes = timeArray[1];
            String secs = timeArray[2];
            int hours_int = Integer.parseInt(hrs);
            int mins_int = Integer.parseInt(minutes);
            double sec_int = Double.parseDouble(secs);
            // Example: 01:02:03.5 gives 1*3600 + 2*60 + 3.5 = 3723.5.
            time_result = ((hours_int * SECONDS_IN_AN_HOUR) + (mins_int * SECONDS_IN_A_MINUTE) + sec_int);
        } else if( timeArray.length == 2 ) {
            String minutes = timeArray[0];
            String secs = timeArray[1];
            int min_int = Integer.parseInt(minutes);
            double sec_int = Double.parseDouble(secs);
            // Example: 2:30 gives 2*60 + 30 = 150.0.
            time_result = ((min_int * SECONDS_IN_A_MINUTE ) + sec_int);
        } else if( timeArray.length == 1 ) {
            String secs = timeArray[0];
            double sec_int = Double.parseDouble(secs);
            time_result = sec_int;
        }
        return time_result;
    }
}
