/*
 * Formats the current time with a caller-supplied SimpleDateFormat pattern.
 */
package GarnoTec;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tells the current time.
 */
class Clock
{
    public String formatNow(String pattern)
    {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
