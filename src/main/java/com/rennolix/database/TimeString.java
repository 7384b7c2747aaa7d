/*
 * Static helpers that format a Calendar, an epoch time or an elapsed time as fixed-pattern text.
 * Each one reads the calendar fields and joins them with separators, padding each field through
 * Digits2.
 */
package com.rennolix.database;

import java.util.Calendar;
import java.util.Date;

public class TimeString {
    /**
     * Pads to at least two digits by writing a/10 and then a%10: 7 becomes "0"+"7" = "07", and a
     * year such as 2024 becomes "202"+"4" = "2024".
     */
    private static String Digits2(int a)
    {
        String TimeString = "";
    
        TimeString += String.valueOf(a/10);
        TimeString += String.valueOf(a%10);
    
        return TimeString;
    }

   
    /**
     * Builds "YYYY-MM-DDThh:mm:ssZ" from the calendar's own field values.
     */
    public static String UtcTime(Calendar c) 
    {
        String TimeString = "";
    
        TimeString += Digits2(c.get(Calendar.YEAR));
        TimeString += "-";
        // Calendar.MONTH counts from zero, so 1 is added to get the usual month number; March is
        // read as 2 and written as "03".
        TimeString += Digits2(c.get(Calendar.MONTH)+1);
        TimeString += "-";
        TimeString += Digits2(c.get(Calendar.DAY_OF_MONTH));
        TimeString += "T";
        TimeString += Digits2(c.get(Calendar.HOUR_OF_DAY));
        TimeString += ":";
        TimeString += Digits2(c.get(Calendar.MINUTE));
        TimeString += ":";
        TimeString += Digits2(c.get(Calendar.SECOND));
        TimeString += "Z";
    
        return TimeString;
    }

    /**
     * Produces "_YYYY_MM_DD_hh_mm_ss" from the current local time. Two calls within the same
     * second return the same string.
     */
    public static String getUniqueString() 
    {
        Date date = new Date(System.currentTimeMillis());
        Calendar c = Calendar.getInstance();
        c.setTime(date);
            
          
        String TimeString = "";
    
        TimeString += "_";
        TimeString += Digits2(c.get(Calendar.YEAR));
        TimeString += "_";
        TimeString += Digits2(c.get(Calendar.MONTH)+1);
        TimeString += "_";
        TimeString += Digits2(c.get(Calendar.DAY_OF_MONTH));
        TimeString += "_";    
        TimeString += Digits2(c.get(Calendar.HOUR_OF_DAY));
        TimeString += "_";
        TimeString += Digits2(c.get(Calendar.MINUTE));
        TimeString += "_";
        TimeString += Digits2(c.get(Calendar.SECOND));
    
        return TimeString;
    }

    /**
     * Formats an epoch-millisecond time as "DD/MM/YYYY hh:mm" in the default time zone.
     */
    public static String getDateTime(long time) 
    {
        Date date = new Date(time);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
            
          
        String TimeString = "";
    
        TimeString += Digits2(c.get(Calendar.DAY_OF_MONTH));
        TimeString += "/";
        TimeString += Digits2(c.get(Calendar.MONTH)+1);
        TimeString += "/";
        TimeString += Digits2(c.get(Calendar.YEAR));
        TimeString += " ";
        TimeString += Digits2(c.get(Calendar.HOUR_OF_DAY));
        TimeString += ":";
        TimeString += Digits2(c.get(Calendar.MINUTE));
    
        return TimeString;
    }
    
    /**
     * Sets the clock fields of today's calendar to zero, adds the elapsed milliseconds and reads
     * back the hour and minute. For example, 5,400,000 ms gives "01:30".
     */
    public static String getTimeValue(long timeElapsed)
    {
        Calendar c = Calendar.getInstance();
        
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        
        long base = c.getTimeInMillis();
        
        c.setTimeInMillis(base + timeElapsed);
        
        
        
        return String.format("%02d:%02d", 
                c.get(Calendar.HOUR), 
                c.get(Calendar.MINUTE));
        
    }
}
