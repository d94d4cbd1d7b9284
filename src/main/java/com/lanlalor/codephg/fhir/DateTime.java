package com.lanlalor.codephg.fhir;

import com.lanlalor.codephg.inter.TimeStruct;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The DateTime FHIR type
 */
public class DateTime {

    private TimeStruct dateTime;
    /**
     * Records a "-00:00" offset. In ISO 8601 this means UTC with an unknown local offset, and
     * serialize() must keep it distinct from "+00:00".
     */
    private boolean isUtc = false;
    private boolean empty = true;

    /**
     * Create a DateTime object
     */
    public DateTime() {

    }

    /**
     * Set the dateTime on this {@code DateTime} using a {@code TimeStruct}
     * @param dateTime The dateTime to set on this {@code DateTime} 
     * @return This {@code DateTime}
     */
    public DateTime setDateTime(TimeStruct dateTime) {
        this.dateTime = dateTime;
        this.empty = (dateTime == null);
        // A null dateTime never clears an earlier true value of isUtc.
        if (dateTime != null && dateTime.getFhirString().contains("-00:00"))
            this.isUtc = true;
        return this;
    }

    /**
     * Set the dateTime on this {@code DateTime} using a String that contains a timestamp in FHIR format
     * @param dateTimeString The dateTime, in string format, to set on this {@code DateTime}
     * @return If the input was valid
     */
    public boolean setDateTime(String dateTimeString) {
        // Null or empty input clears the value and still returns true. Only a parse failure
        // returns false. A successful parse sets isUtc from the input string.
        if((dateTimeString != null) && !dateTimeString.isEmpty()) {
            try {
                this.dateTime = TimeStruct.getTimeStructFromFhirString(dateTimeString);
                this.empty = (this.dateTime == null);
                this.isUtc = dateTimeString.contains("-00:00");
                return true;
            }
            catch (IllegalArgumentException iex) {
                // On failure the previous dateTime is kept, so empty reflects the old value.
                this.empty = (this.dateTime == null);
                return false;
            }
        }
        this.dateTime = null;
        this.empty = true;
        return true;
    }

    /**
     * Gets the dateTime, but in String format, and in FHIR format from this {@code DateTime}
     * @return The dateTime in FHIR format but in String
     */
    public String getDateTimeAsFhirString() {
        return this.serialize();
    }

    /**
     * Get if this {@code DateTime} has a fractional seconds field set
     * @return Whether the fractional seconds field is set or not 
     */
    public boolean isHasFractionalSeconds() {
        if(this.dateTime != null) {
            return this.dateTime.isMillisecSet();
        }
        return false;
    }

    /**
     * Clears the fractional seconds field of this {@code DateTime}
     */
    public void clearFractionalSeconds() {
        // Does nothing unless a fractional part is set.
        if(!this.empty && this.dateTime != null && this.dateTime.isMillisecSet()){
            String fhirString = this.dateTime.getFhirString();
            int index = fhirString.indexOf(".");
            if (index != -1) {// there is a fractional seconds '.' 
                // the time zone sign follows the fractional seconds
                int index2 = fhirString.indexOf("+", index);
                if (index2 == -1)
                    index2 = fhirString.indexOf("-", index);
                if (index2 != -1) {
                    this.dateTime = TimeStruct.getTimeStructFromFhirString(
                            fhirString.replace(fhirString.substring(index, index2), ""));
                }
            }
        }
    }

    /**
     * Create a JsonValue from this {@code DateTime}.
     * @return The JsonValue representation of this {@code DateTime}
     */
    public JsonValue createJsonValue() {
        // An empty DateTime produces the JSON string "".
        return Json.value(this.serialize());
    }

    /**
     * Gets the dateTime, but in String format, and in FHIR format from this {@code DateTime}
     * @return The dateTime in FHIR format but in String. This method is the same as {@code getDateTimeAsFhirString()}
     */
    public String serialize() {
        if(!this.empty) {
            String tmpDateTime = this.dateTime.getFhirString();
            if(this.isUtc) {
                // The string from TimeStruct is rewritten here to restore the "-00:00" form that
                // was seen on input.
                tmpDateTime = tmpDateTime.replace("+00:00", "-00:00");
            }
            return tmpDateTime;
        }
        return "";
    }

    /**
     * Deserialize the input String object to a {@code DateTime}
     * @param dateTimeString The string to be parsed as a {@code DateTime}
     * @return The created {@code DateTime}
     * @throws IllegalArgumentException If the {@code dateTimeString} is incorrectly formatted 
     */
    public static DateTime deSerialize(String dateTimeString) throws IllegalArgumentException{

        DateTime dtm = new DateTime();
        // Null or empty input gives an empty DateTime; malformed input throws from the TimeStruct
        // parse.
        if(StaticTools.setString(dateTimeString) != null) {
            dtm.setDateTime(TimeStruct.getTimeStructFromFhirString(dateTimeString));
            // Assigned after setDateTime, so this check on the input string decides isUtc.
            dtm.isUtc = dateTimeString.contains("-00:00");
        }
        return dtm;
    }

    /**
     * Deserialize the input {@code JsonObject} object to a {@code DateTime}
     * @param dateTimeObj The {@code JsonObject} to be parsed as a {@code DateTime}
     * @return The created {@code DateTime}
     */
    public static DateTime deSerialize(JsonObject dateTimeObj) {
        if(dateTimeObj != null && !dateTimeObj.isEmpty()) {
            return deSerialize(dateTimeObj.toString());
        }
        return new DateTime();
    }

    /**
     * Transform the {@code Calendar} into a string formatted with {@code SimpleDateFormat}
     * including the time zone. 
     * If {@code Calendar.isSet(Calendar.HOUR_OF_DAY)} is set, then a format like 
     * yyyy-MM-dd'T'HH:mm:ss.SSS or yyyy-MM-dd'T'HH:mm:ss is used, depending on 
     * {@code Calendar.isSet(Calendar.MILLISECOND)}, followed by the time zone offset. 
     * If {@code Calendar.isSet(Calendar.HOUR_OF_DAY)} is not set, then a format like yyyy-MM-dd 
     * will be used. If {@code Calendar.isSet(Calendar.DATE)} is not set, then format used is 
     * yyyy-MM. If {@code Calendar.isSet(Calendar.MONTH)} is not set, then format used yyyy. 
     * 
     * @param timeIn The {@code Calendar} object to convert to string.
     *            This object will not be changed.
     * @return the created date time time stamp as string.
     * @throws IllegalArgumentException If the input Calendar is null
     */
    public static String getSimpleDateFormatString(Calendar timeIn) throws IllegalArgumentException {

        if (timeIn == null) {
            throw new IllegalArgumentException("The input Calendar object was null");
        }

        // Works on a clone so that formatting and time computation do not alter the caller's
        // Calendar.
        final Calendar cal = (Calendar) timeIn.clone();
        final SimpleDateFormat sdf;
        boolean hasTimeZone;
        // The pattern follows the finest field that is set. "Z" emits the offset as +hhmm.
        if (cal.isSet(Calendar.HOUR_OF_DAY)) {
            if (cal.isSet(Calendar.MILLISECOND)) {
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            }
            else {
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            }
            hasTimeZone = true;
        }
        else {
            if (cal.isSet(Calendar.DATE)) {
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            }
            else {
                if (cal.isSet(Calendar.MONTH)) {
                    sdf = new SimpleDateFormat("yyyy-MM", Locale.US);
                }
                else {
                    sdf = new SimpleDateFormat("yyyy", Locale.US);
                }
            }
            hasTimeZone = false;
        }

        boolean isMilliSetOr = cal.isSet(Calendar.MILLISECOND);

        sdf.setCalendar(cal);

        String dateTimeStamp = sdf.format(cal.getTime());

        // Example: "...T03:04:05+0100" becomes "...T03:04:05+01:00". The sign stays in the prefix
        // because only the last four characters are rewritten.
        if (hasTimeZone) { // reformat the time zone offset from +hhmm to +hh:mm
            String timeZone = dateTimeStamp.substring(dateTimeStamp.length() - 4, dateTimeStamp.length());
            timeZone = timeZone.substring(0, 2) + ":" + timeZone.substring(2, 4);
            dateTimeStamp = dateTimeStamp.substring(0, dateTimeStamp.length() - 4) + timeZone;
        }

        if (!isMilliSetOr) {
            cal.clear(Calendar.MILLISECOND);
        }

        return dateTimeStamp;
    }

    /**
     * Transforms a string formated with the FHIR format into a Calendar
     * The FHIR format is based on ISO 8601.
     * Formats: YYYY | YYYY-MM | YYYY-MM-DD | YYYY-MM-DDThh:mm+zz:zz |
     * YYYY-MM-DDThh:mm-zz:zz | YYYY-MM-DDThh:mm:ss+zz:zz | YYYY-MM-DDThh:mm:ss-zz:zz |
     * YYYY-MM-DDThh:mm:ss.nnn+zz:zz | YYYY-MM-DDThh:mm:ss.nnn-zz:zz
     * The Calendar is not lenient, so out-of-range values like 
     * seconds of 63 or months more than 12 are not allowed.
     *          
     * @param dtmString The string in FHIR format 
     * @return The created Calendar
     * @throws IllegalArgumentException If the {@code dtmString} is not valid as defined on the javadoc-method
     */
    public static Calendar dateTimeStringToCalendar(String dtmString) throws IllegalArgumentException {

        //check minimum:
        if (dtmString == null || dtmString.length() < 4) {
            // Also thrown for strings shorter than four characters, not only for null.
            throw new IllegalArgumentException("The input string was null");
        }
        try {
            int year;
            String timeZone;

            // Date hyphens sit at indexes 4 and 7, so a hyphen past index 13 can only be an offset
            // sign. Example: in "2020-01-02T03:04:05-05:00" the '-' at index 19 becomes 'X'.
            if (dtmString.length() > 15) {
                // a "-" after the date part is the sign of the time zone offset; mark it so it is kept:
                int lastIndex = dtmString.lastIndexOf("-");
                if (lastIndex != -1 && lastIndex > 13) {
                    dtmString = dtmString.substring(0, lastIndex) + "X" + dtmString.substring(lastIndex + 1);
                }
            }

            // Example: "2020-01-02T03:04:05-05:00" becomes "20200102030405-0500". The field
            // offsets used below are year 0-3, month 4-5, day 6-7, hour 8-9, minute 10-11, second
            // 12-13, with an optional '.' at 14.
            dtmString = dtmString.replace("-", "").replace("T", "").replace(":", "").replace("X", "-");

            year = Integer.parseInt(dtmString.substring(0, 4));

            int index = dtmString.indexOf("-");
            if (index == -1)
                index = dtmString.indexOf("+");

            // Example: "-0500" gives "GMT-0500", a custom zone ID that TimeZone accepts.
            if (index != -1)
                timeZone = "GMT" + dtmString.substring(index, dtmString.length());
            else
                timeZone = null;

            Calendar cal = Calendar.getInstance();
            // Cleared so that only the parsed fields count as set. getSimpleDateFormatString picks
            // its format from isSet().
            cal.clear();
            // With leniency off, getTimeInMillis() throws IllegalArgumentException on out-of-range
            // fields such as month 13. The bare getTimeInMillis() calls below force that check.
            cal.setLenient(false); // reject out-of-range field values
            cal.set(Calendar.YEAR, year);

            if (dtmString.length() >= 6) {
                // Calendar MONTH begins on zero
                cal.set(Calendar.MONTH, Integer.parseInt(dtmString.substring(4, 6)) - 1);

                int millisec = -1;

                if (dtmString.length() >= 8) {
                    cal.set(Calendar.DATE, Integer.parseInt(dtmString.substring(6, 8)));

                    // A date-only string returns here, before any time zone is applied.
                    if (dtmString.length() < 10) {
                        cal.getTimeInMillis();
                        return cal;
                    }

                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dtmString.substring(8, 10)));

                    if (dtmString.length() >= 12) {
                        cal.set(Calendar.MINUTE, Integer.parseInt(dtmString.substring(10, 12)));
                    }

                    if (dtmString.length() >= 14) {
                        cal.set(Calendar.SECOND, Integer.parseInt(dtmString.substring(12, 14)));
                        // The fraction runs from index 15 up to the offset sign, or to the end of
                        // the string. Example: ".5" gives 5, which is scaled to 500 ms.
                        if (dtmString.length() > 15 && dtmString.charAt(14) == '.') {
                            int initIndex = 15;
                            int finalPos = (index == -1) ? dtmString.length() - initIndex : index - initIndex;
                            millisec = Integer.parseInt(dtmString.substring(initIndex, initIndex + finalPos));
                            // scale the fraction to milliseconds
                            while (finalPos < 3) {
                                millisec = millisec * 10;
                                finalPos += 1;
                            }
                            while (finalPos > 3) {
                                millisec = millisec / 10;
                                finalPos -= 1;
                            }
                        }
                    }
                }

                // Set after the fields and before the time is computed, so the fields are read in
                // that zone.
                if (timeZone != null) {
                    cal.setTimeZone(TimeZone.getTimeZone(timeZone));
                }

                if (millisec != -1) {
                    // The fraction is added to the instant itself, not through the MILLISECOND
                    // field.
                    cal.setTimeInMillis(cal.getTimeInMillis() + millisec);
                }

                cal.getTimeInMillis();
            }
            else {
                cal.set(Calendar.YEAR, year);
                cal.getTimeInMillis();
            }
            return cal;
        }
        catch (NumberFormatException e) {
            // Any non-digit in a numeric position is reported as IllegalArgumentException, as the
            // method declares.
            throw new IllegalArgumentException("The input calendar digits were not numbers");
        }
    }

    /**
     * Gets the {@code dateTime} within this {@code DateTime}
     * @return the {@code dateTime} within this {@code DateTime}
     */
    public TimeStruct getDateTime() {
        return this.dateTime;
    }

    /**
     * Gets if this {@code DateTime} is empty or not
     * @return If this {@code DateTime} is empty or not
     */
    public boolean isEmpty() {
        return this.empty;
    }

    /**
     * Get if the dateTime in this {@code DateTime} is in UTC or not
     * @return If this {@code DateTime} is in UTC or not
     */
    public boolean isUtc() {
        // Always false for an empty DateTime, whatever the flag holds.
        return !this.empty && this.isUtc;
    }
}
