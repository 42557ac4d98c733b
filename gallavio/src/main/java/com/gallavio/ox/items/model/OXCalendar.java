/*
 * Maps calendar item fields to the JSON key names the back end uses, defines numeric recurrence
 * type codes from 0 for none to 4 for yearly, and registers length limits for the title and note
 * fields.
 */
package com.gallavio.ox.items.model;

public class OXCalendar extends OXEntity {

	public static final String SUBJECT = "title";
	public static final String START = "start_date";
	public static final String END = "end_date";
	public static final String BODY = "note";
	public static final String PRIVATE_FLAG = "private_flag";
        
        public static final String RECURRENCE_TYPE = "recurrence_type";
        public static final String RECURRENCE_DAY_OF_WEEK_MASK = "days";
        public static final String RECURRENCE_DAY_OF_MONTH = "day_in_month";
        public static final String RECURRENCE_MONTH_OF_YEAR = "month";
        public static final String RECURRENCE_INTERVAL = "interval";
        public static final String RECURRENCE_END_DATE_PATTERN = "until";  
        public static final String RECURRENCE_NUMBER_OF_OCCURRENCES = "occurrences"; 
        public static final short RECURRENCE_TYPE_NONEXISTENT = 0;
        public static final short RECURRENCE_TYPE_DAILY = 1;
        public static final short RECURRENCE_TYPE_WEEKLY = 2;
        public static final short RECURRENCE_TYPE_MONTHLY = 3;
        public static final short RECURRENCE_TYPE_YEARLY = 4;
       
        public static final String RECURRENCE_ID = "recurrence_id";
        public static final String RECURRENCE_POSITION = "recurrence_position";
        public static final String RECURRENCE_DATE_POSITION = "recurrence_date_position";

        private static final int SUBJECT_DIM = 255;
        private static final int BODY_DIM = 5000;
        
        static {
        	DIM.put(SUBJECT, SUBJECT_DIM);
        	DIM.put(BODY, BODY_DIM);
        }
}
