package lannotro.tagmanager.sdk.util.misc;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtility {

    private TimeUtility() {
        throw new AssertionError("TimeUtility can't be instantiated!");
    }

    /**
     * @return the local date and time, e.g. "2014-05-21 13:45:07.250"
     */
    public static String readableDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
