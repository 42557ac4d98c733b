package com.gallavio.ox.items.manager;

import com.gallavio.common.pim.common.ConversionException;
import com.gallavio.framework.logging.GallavioLogger;
import com.gallavio.framework.logging.GallavioLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtility {
    
    
     
    protected static GallavioLogger log = GallavioLoggerFactory.getLogger("gallavio.ox");
    

    /** Converts a string that represents a date in 'utc' format to a long.
    * The input string can be in one of those formats:
    * "yyyyMMdd'T'HHmmss'Z'" (example: "20041104T063000Z") or "yyyy-MM-dd"
    * (example: "2004-07-09"). In the first case, "Z" stands for Greenwich Mean
    * Time (GMT). The method returns a GMT long.
    *
    * @param utc The input string in 'utc' format
    * @return the corresponding <code>long</code> in GMT
    * @throws ConversionException
    */
    public static long utc2long(String utc) throws ConversionException{

        try {

        String format = null;

        // A 16-character input must look like "20041104T063000Z". A 10-character input is a dashed
        // date such as "2004-07-09": it becomes "20040709" and parses to midnight UTC. Any other
        // length ends up as a ConversionException.
        if (utc.length() == 16) {
          format = "yyyyMMdd'T'HHmmss'Z'";
        } else if(utc.length() == 10){
          utc = utc.replaceAll("-", "");
          format = "yyyyMMdd";
        } else {
            throw new Exception("Error: no available format for the date");
        }

           // Standard date and time format used in Gallavio
           SimpleDateFormat formatter = new SimpleDateFormat(format);

           // With lenient parsing, out-of-range fields roll over instead of failing, e.g. month 13
           // becomes January of the next year.
           formatter.setLenient(true);

           // Parses the input in the UTC time zone
           TimeZone timezone = TimeZone.getTimeZone("UTC");
           // Without this the pattern would be read in the JVM default zone, and the result would
           // be shifted by that zone's offset.
           formatter.setTimeZone(timezone);

           Date date = formatter.parse(utc);

           return date.getTime();

        } catch (Exception e) {
            throw new ConversionException("Error converting utc 2 long.",e);
        }

    }
    
    /** Returns the date set to midnight of the given date
     * Midnight is confused with 24.00 but never the case, actually is 00:00 o'clock
     * 
     * @param endPatternDate The input date
     * @return a String representing the given date set to 00.00 o'clock
     * @throws ConversionException 
     */
    public static String getMidnight(String endPatternDate) throws ConversionException{

        try {

        if (endPatternDate.length() != 15)
            throw new Exception("Error: no available format for the date");
        
        // Only the date part is kept, e.g. "20041104T063000" gives "20041104T000000". A
        // 16-character string ending in Z is rejected.
        return endPatternDate.substring (0, 8) + "T000000";

        } catch (Exception e) {
            throw new ConversionException("Error getting midnight for sif format.",e);
        }

    } 
    
    /** 
    * Moves the given time to 00:00:00 (UTC) of the following day.
    * Used for the end date of all-day events sent from client to server.
    *
    * @param time a <code>long</code> representing the date
    * @return the time at midnight of the following day
    */
    public static long applyC2SFormat(long time){
        // Working in UTC makes the day boundary fall at UTC midnight, e.g. 2004-11-04 06:30 UTC
        // becomes 2004-11-05 00:00 UTC. An input already at midnight still moves a full day.
        // Milliseconds are not reset.
        Calendar greg = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        greg.setTimeInMillis(time);
        greg.add(Calendar.DAY_OF_MONTH, 1);
        greg.set(Calendar.HOUR_OF_DAY, 0);
        greg.set(Calendar.MINUTE, 0);
        greg.set(Calendar.SECOND, 0);
        return greg.getTimeInMillis();
    }

    /**
     * Adds offset to the given time
     * @param time The ms time to be manipulated
     * @param timezoneID The ID of the user's timezone
     */
    public static long applyOffsetC2S(long time, String timezoneID) throws ConversionException {
        try {
            // The offset is taken at the input instant. An unknown zone ID gives 0, so the time is
            // returned unchanged.
            int offset =  getOffsetFromTimezone(timezoneID, time);
            return time + offset;
        } catch (Exception ex) {
            throw new ConversionException("Error applying the offset from Client to Server",ex);
        }
    }

    /**
     * Subtracts offset to the given time
     * @param time The ms time to be manipulated
     * @param timezoneID The ID of the user's timezone
     * @return The value of the date with offset applied
     */
    public static long applyOffsetS2C(long time, String timezoneID) throws ConversionException {
        try{
            // The offset is taken at the server instant. Near a daylight-saving switch, a C2S
            // followed by an S2C may not return the original value.
            int offset =  getOffsetFromTimezone(timezoneID, time);
            return time - offset;
        } catch (Exception ex) {
            throw new ConversionException("Error applying the offset from Server to Client",ex);
        }
    }

    /**
     * A long date is transformed in a String with the format yyyyMMddTHHmmssZ
     */
    public static String long2utc(long l) throws ConversionException {
        // long2localtime formats in UTC, so the added Z is accurate.
        return long2localtime(l) + 'Z';
    }

    /**
     * Converts a long to a local time date string in a "yyyyMMdd'T'HHmmss" format
     */
    public static String long2localtime(long l) throws ConversionException{

        try {

            Date date = new Date(l);

            // SimpleDateFormat is not thread-safe, so a new formatter is built per call instead of
            // sharing a static one.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            return formatter.format(date);
       
        } catch (Exception e) {
            throw new ConversionException("Error converting long " + l + " to time string.",e);
        }

    }


    /** Converts a string that represents a date in the given time zone in 'localtime' 
     * format to a long.
    * The input string can be in one of those formats:
    * "yyyyMMdd'T'HHmmss" or "yyyy-MM-dd" (example: "2004-07-09").
    * The method returns a GMT long.
    *
    * @param localtime The input string in 'localtime' format
    * @param tz The time zone of the input string
    * @return the corresponding <code>long</code> in GMT
    * @throws ConversionException
    */
    public static long localtime2long(String localtime, String tz) throws ConversionException{

        try {

        String format = null;

        // The 15-character form has no Z and is read in the given zone. An unknown zone ID falls
        // back to GMT.
        if (localtime.length() == 15) {
          format = "yyyyMMdd'T'HHmmss";
        } else if(localtime.length() == 10){
          localtime = localtime.replaceAll("-", "");
          format = "yyyyMMdd";
        } else {
            throw new Exception("Error: no available format for the date");
        }

           // Standard date and time format used in Gallavio
           SimpleDateFormat formatter = new SimpleDateFormat(format);

           formatter.setLenient(true);

           // Sets the time zone of the input date
           TimeZone timezone = TimeZone.getTimeZone(tz);
           formatter.setTimeZone(timezone);
           
           Date date = formatter.parse(localtime);

           return date.getTime();

        } catch (Exception e) {
            throw new ConversionException("Error converting utc 2 long.",e);
        }

    }
    
    /**
     * Returns the day of month of the given UTC start date, shifted by one
     * day when that instant falls on the day before or after in the given
     * time zone.
    */
    public static int applyDayOfMonthPatch(int dayOfMonth, String timezoneID,
            String startDatePattern) throws Exception {

        try {

            //example: 20041008T000000Z
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            TimeZone utcTZ = TimeZone.getTimeZone("UTC");
            Calendar utcCal = Calendar.getInstance(utcTZ);

            formatter.setTimeZone(utcTZ);

            //if we get a startDatePattern in the format: 20041008T000000Z, it may result
            //that the date of the original start date was on another day in the
            //user's timezone. Let's check the user's timezone
            //and, in case, adjust the day of month
            Date utcDate = formatter.parse(startDatePattern);
            utcCal.setTime(utcDate);
            int utcDay = utcCal.get(Calendar.DAY_OF_MONTH);
            // The dayOfMonth argument is replaced here, so the result depends only on
            // startDatePattern and the zone.
            dayOfMonth = utcDay;

            TimeZone localTZ = TimeZone.getTimeZone(timezoneID);
            Calendar localCal = Calendar.getInstance(localTZ);
            localCal.setTime(utcDate);
            int localDay = localCal.get(Calendar.DAY_OF_MONTH);
            // Whole dates are compared, so a local date in the month before or after is still the
            // day before or after, and its day of month is the one returned.
            int utcYearMonthDay = utcCal.get(Calendar.YEAR) * 10000 + utcCal.get(Calendar.MONTH) * 100 + utcDay;
            int localYearMonthDay = localCal.get(Calendar.YEAR) * 10000 + localCal.get(Calendar.MONTH) * 100 + localDay;

            // Example: "20041008T000000Z" in a zone five hours behind UTC is the 7th locally, so 7
            // is returned; "20040801T020000Z" there is July 31st, so 31.
            if (localYearMonthDay < utcYearMonthDay) {
                if (log.isTraceEnabled()) {
                    log.trace("Original date in the day before!! ");
                }

                dayOfMonth = localDay;
            } else if (localYearMonthDay > utcYearMonthDay) {
                if (log.isTraceEnabled()) {
                    log.trace("Original date in the day after!! ");
                }
                dayOfMonth = localDay;
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("Original date in the same day!! ");
                }
            }

            return dayOfMonth;

        } catch (Exception e) {
            throw new Exception("Error parsing recurring startDatePattern " + e.getMessage());
        }
    }
    
    /**
     * Returns 0 if the lookup fails. An unrecognized ID resolves to GMT, whose ID differs from the
     * one given, so it is traced as not correct and gives offset 0.
     */
    private static int getOffsetFromTimezone(String ID, long time){
        int offsetMSEC = 0;
        try {
            TimeZone tz = TimeZone.getTimeZone(ID);

            String testID = tz.getID();
            if (testID.equals(ID)){
                if(log.isTraceEnabled()){
                    log.trace("TimeZone ID [" + ID + "] Correct; [save daylight "+tz.useDaylightTime()+"]");

                }

            } else {
                if(log.isTraceEnabled()){
                log.trace("TimeZone ID [" + ID + "] is NOT Correct; [save daylight "+tz.useDaylightTime()+"]");
                }

            }

            // The offset includes any daylight saving in effect at this instant, e.g. 7,200,000 ms
            // for a UTC+1 zone in summer.
            offsetMSEC = tz.getOffset(time);

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Error getting offset from timezone", e);
            }
        }
        return offsetMSEC;
    }
}
