/*
 * Represents a possibly partial date-time, from a year alone down to milliseconds with a UTC
 * offset, and converts it between FHIR-style text ("1970-01-01T10:20:30.123-05:00"), compact DTM
 * text ("19700101102030.123-0500"), java.util.Calendar, epoch milliseconds, a seconds-since-1900
 * count and BTLE byte arrays. Each factory fills a Calendar plus per-field flags, and most of them
 * then render the text with getFhirStringFromTimeStruct, which prints only the flagged fields, so
 * precision survives a round trip. The FHIR string is the canonical form: parcelling writes only
 * it and reading re-parses it, and text input is first turned into DTM by generateDtmString before
 * getTimeStructFromDtmString parses it. An offset is either explicit, held as a fixed GMT zone, or
 * a default one taken from the system zone, which getAbsoluteTimeFhirString can strip off again.
 */
package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeStruct implements Parcelable {
    /**
     * Seconds between 1900-01-01 and 1970-01-01, 25567 days times 86400;
     * getTimeStructFromBaseOffsetTimeAttr subtracts it to move a 1900-based count onto the Java
     * epoch.
     */
    public static final long SECONDS_FROM_1900_TO_1970 = 2208988800L;

    /**
     * Seconds between 1900-01-01 and 2000-01-01, 36524 days times 86400.
     */
    public static final long SECONDS_FROM_1900_TO_2000 = 3155673600L;

    /**
     * Non-leap month lengths indexed by month minus one; the DTM parser adds the extra February
     * day itself.
     */
    private static int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Rebuilds instances through the Parcel constructor, which re-parses the single string that
     * writeToParcel stores.
     */
    public static final Creator<TimeStruct> CREATOR = new Creator<TimeStruct>() {
        @Override
        public TimeStruct createFromParcel(Parcel in) {
            return new TimeStruct(in);
        }

        @Override
        public TimeStruct[] newArray(int size) {
            return new TimeStruct[size];
        }
    };

    /**
     * Holds the instant and the zone; precision is tracked by the tm_*_set flags rather than by
     * this calendar's own field state.
     */
    private Calendar calendar;

    /**
     * Cached text form; factories and addToEpoch rebuild it, but the package-private setters leave
     * it as it was, so it is only current after one of those rebuilds. It is null while the year
     * is unset.
     */
    private String fhirString = null;

    /**
     * Each flag marks one field as given; getFhirStringFromTimeStruct stops at the first unset
     * level, so a minute flagged without an hour is not printed.
     */
    private boolean tm_year_set = false;

    private boolean tm_mon_set = false;

    private boolean tm_mday_set = false;

    private boolean tm_hour_set = false;

    private boolean tm_min_set = false;

    private boolean tm_sec_set = false;

    private boolean tm_millisec_set = false;

    /**
     * Explicit fixed offset set through setOffset; setOffset also clears the default flag, so an
     * explicit offset replaces a default one.
     */
    private boolean tm_offset_set = false;

    /**
     * The offset comes from the calendar's zone at that instant and is appended for display;
     * getAbsoluteTimeFhirString removes it again.
     */
    private boolean tm_default_offset_set = false;

    /**
     * Set when the DTM input contained "-0000"; rendering then swaps '+' for '-', giving "-00:00"
     * instead of "+00:00".
     */
    private boolean utcOnly = false;

    /**
     * Starts from a cleared Calendar in the default zone, so fields that are never set fall back
     * to Calendar defaults instead of the current time.
     */
    private TimeStruct() {
        calendar = Calendar.getInstance();
        calendar.clear();
    }

    /**
     * Copies each flag and the string; the calendar is cloned, so a later addToEpoch on one copy
     * does not move the other.
     */
    public TimeStruct(TimeStruct timeStructIn) {
        this.fhirString = timeStructIn.fhirString;
        this.calendar = (Calendar) timeStructIn.calendar.clone();
        this.tm_year_set = timeStructIn.tm_year_set;
        this.tm_mon_set = timeStructIn.tm_mon_set;
        this.tm_mday_set = timeStructIn.tm_mday_set;
        this.tm_hour_set = timeStructIn.tm_hour_set;
        this.tm_min_set = timeStructIn.tm_min_set;
        this.tm_sec_set = timeStructIn.tm_sec_set;
        this.tm_millisec_set = timeStructIn.tm_millisec_set;
        this.tm_default_offset_set = timeStructIn.tm_default_offset_set;
        this.tm_offset_set = timeStructIn.tm_offset_set;
        this.utcOnly = timeStructIn.utcOnly;
    }

    /**
     * Only the FHIR string travels through the Parcel, so the calendar and flags are rebuilt by
     * parsing it; a null or too short string makes the parse throw IllegalArgumentException. A
     * default offset is written as text such as "+05:30" and therefore comes back as an explicit
     * offset.
     */
    protected TimeStruct(Parcel in) {
        this.fhirString = in.readString();
        TimeStruct fromString = getTimeStructFromFhirString(this.fhirString);
        this.calendar = (Calendar) fromString.calendar.clone();
        this.tm_year_set = fromString.tm_year_set;
        this.tm_mon_set = fromString.tm_mon_set;
        this.tm_mday_set = fromString.tm_mday_set;
        this.tm_hour_set = fromString.tm_hour_set;
        this.tm_min_set = fromString.tm_min_set;
        this.tm_sec_set = fromString.tm_sec_set;
        this.tm_millisec_set = fromString.tm_millisec_set;
        this.tm_default_offset_set = fromString.tm_default_offset_set;
        this.tm_offset_set = fromString.tm_offset_set;
        this.utcOnly = fromString.utcOnly;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fhirString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equal only when every flag, the FHIR string and the Calendar match; the null checks treat
     * two nulls as equal. Calendar equality includes the zone, so the same instant held with
     * different offsets compares unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeStruct)) return false;

        TimeStruct that = (TimeStruct) o;

        boolean strEq;
        strEq = this.getFhirString()==null|| that.getFhirString()==null
                ? this.getFhirString()==that.getFhirString()
                : this.getFhirString().equals(that.getFhirString());

        boolean calEq;
        calEq = this.getCalendar()==null|| that.getCalendar()==null
                ? this.getCalendar()==that.getCalendar()
                : this.getCalendar().equals(that.getCalendar());

        return      this.tm_year_set      == that.tm_year_set
                &&  this.tm_mon_set       == that.tm_mon_set
                &&  this.tm_mday_set      == that.tm_mday_set
                &&  this.tm_hour_set      == that.tm_hour_set
                &&  this.tm_min_set       == that.tm_min_set
                &&  this.tm_sec_set       == that.tm_sec_set
                &&  this.tm_millisec_set  == that.tm_millisec_set
                &&  this.tm_offset_set    == that.tm_offset_set
                &&  this.tm_default_offset_set == that.tm_default_offset_set
                &&  this.isUtcOnly()      == that.isUtcOnly()
                &&  strEq
                &&  calEq;
    }

    /**
     * Folds twelve components with hashHelper (h = h*37 + part) from a seed of 37, always in the
     * same order; it uses the same fields as equals, so equal objects hash alike. Each flag
     * contributes 0 when true and 1 when false.
     */
    @Override
    public int hashCode() {
        int result = 37;

        int[] allHashes = new int[12];

        allHashes[0] = this.getFhirString() !=null?this.getFhirString().hashCode():0;
        allHashes[1] = this.getCalendar() != null ? this.getCalendar().hashCode() : 0;
        allHashes[2] = this.tm_year_set? 0:1;
        allHashes[3] = this.tm_mon_set? 0:1;
        allHashes[4] = this.tm_mday_set? 0:1;
        allHashes[5] = this.tm_hour_set? 0:1;
        allHashes[6] = this.tm_min_set? 0:1;
        allHashes[7] = this.tm_sec_set? 0:1;
        allHashes[8] = this.tm_millisec_set? 0:1;
        allHashes[9] = this.tm_offset_set? 0:1;
        allHashes[10] = this.tm_default_offset_set? 0:1;
        allHashes[11] = this.isUtcOnly()? 0:1;

        result = hashHelper(result, allHashes[0]);
        result = hashHelper(result, allHashes[1]);
        result = hashHelper(result, allHashes[2]);
        result = hashHelper(result, allHashes[3]);
        result = hashHelper(result, allHashes[4]);
        result = hashHelper(result, allHashes[5]);
        result = hashHelper(result, allHashes[6]);
        result = hashHelper(result, allHashes[7]);
        result = hashHelper(result, allHashes[8]);
        result = hashHelper(result, allHashes[9]);
        result = hashHelper(result, allHashes[10]);
        result = hashHelper(result, allHashes[11]);

        return  result;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Moves the instant by the given amount, negative to go back, and re-renders the string at the
     * current precision; it mutates and returns this. Example: adding 3600000 to 10:20 gives
     * 11:20, with any day or month change carried by the Calendar.
     */
    public TimeStruct addToEpoch(long addMilliseconds) {
        this.calendar.setTimeInMillis(this.calendar.getTimeInMillis() + addMilliseconds);
        this.fhirString = getFhirStringFromTimeStruct(this);
        return this;
    }

    /**
     * Milliseconds since the Java epoch for the stored instant, regardless of which fields are
     * flagged.
     */
    public long getEpoch() {
        return calendar.getTimeInMillis();
    }

    public String getFhirString() {
        return fhirString;
    }

    /**
     * The default offset is rendered as six characters such as "+05:30" or "-08:00", so cutting
     * them leaves the bare local wall time.
     */
    public String getAbsoluteTimeFhirString() {
        if (this.tm_default_offset_set)  // drop the appended default offset ("+hh:mm")
            return this.fhirString.substring(0, this.fhirString.length() - 6);
        else
            return this.fhirString;
    }

    /**
     * Same value in DTM form, e.g. "1970-01-01T10:20:30.123-05:00" becomes
     * "19700101102030.123-0500"; null when the string is null.
     */
    public String getDtmString() {
        return generateDtmString(this.fhirString);
    }

    /**
     * DTM form without the default offset, so a local time carries no zone.
     */
    public String getAbsoluteTimeDtmString() {
        return generateDtmString(getAbsoluteTimeFhirString());
    }

    public boolean isYearSet() {
        return tm_year_set;
    }

    public boolean isMonthSet() {
        return tm_mon_set;
    }

    public boolean isDaySet() {
        return tm_mday_set;
    }

    public boolean isHourSet() {
        return tm_hour_set;
    }

    public boolean isMinSet() {
        return tm_min_set;
    }

    public boolean isSecSet() {
        return tm_sec_set;
    }

    public boolean isMillisecSet() {
        return tm_millisec_set;
    }

    public boolean isOffsetSet() {
        return tm_offset_set;
    }

    public boolean isDefaultOffsetSet() {
        return tm_default_offset_set;
    }

    public boolean isUtcOnly() {
        return utcOnly;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    // Jan = 1, Feb = 2.. Dec = 12
    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMin() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSec() {
        return calendar.get(Calendar.SECOND);
    }

    public int getMillisec() {
        return calendar.get(Calendar.MILLISECOND);
    }

    /**
     * Total offset at the stored instant in minutes, daylight saving included, unlike the raw
     * offset used to print explicit offsets; e.g. 19800000 ms gives 330.
     */
    public int getOffset() {
        return (calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 60000);//min
    }

    /**
     * Same total offset as getOffset, kept in milliseconds.
     */
    public int getOffsetInMillis() {
        return (calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
    }

    /**
     * Truncates from the given Calendar field downward: the cases fall through, so HOUR_OF_DAY
     * clears hour, minute, second and millisecond, and MINUTE clears minute, second and
     * millisecond. Any other field changes nothing. Flags are cleared before addToEpoch runs so
     * the rebuilt string stops at the new precision.
     */
    public TimeStruct clearTimeValues(int startPoint) {
        long additionMS = 0L;

        switch (startPoint) {
            case Calendar.HOUR_OF_DAY:
                this.tm_hour_set = false;
                this.tm_offset_set=false;
                this.tm_default_offset_set=false;
                // Clearing the hour also drops both offset flags, since the renderer only prints
                // an offset after an hour.
                additionMS += calendar.get(Calendar.HOUR_OF_DAY)*60*1000*60;
            case Calendar.MINUTE:
                this.tm_min_set = false;
                additionMS += calendar.get(Calendar.MINUTE)*1000*60;
            case Calendar.SECOND:
                this.tm_sec_set = false;
                additionMS += calendar.get(Calendar.SECOND)*1000;
            case Calendar.MILLISECOND:
                this.tm_millisec_set = false;
                additionMS += calendar.get(Calendar.MILLISECOND);
                // Subtracts the summed parts in one step. Example: 10:20:30.123 with MINUTE
                // subtracts 20*60000 + 30000 + 123 = 1230123 ms, leaving 10:00:00.000.
                addToEpoch(-additionMS);
            default:
        }
        return this;
    }

    /**
     * Turns FHIR text into DTM text by dropping '-', 'T' and ':'. A negative offset's '-' has to
     * survive, so it is swapped for the placeholder 'X' first and restored at the end; the date's
     * own dashes sit at indexes 4 and 7, well before 13. DTM input passes through unchanged,
     * because it has no separators and its offset sign is protected the same way.
     */
    private static String generateDtmString(String fhirString) {
        if (fhirString == null)
            return null;

        if (fhirString.length() > 15) {
            int offsetIndex = fhirString.lastIndexOf("-");   // a '-' past the date part is a negative offset
            if (offsetIndex >= 13) {
                fhirString = fhirString.substring(0, offsetIndex) + "X" + fhirString.substring(offsetIndex + 1);
            }
        }
        return fhirString.replace("-", "").replace("T", "").replace(":", "").replace("X","-");
    }

    /**
     * Each setter writes one Calendar field and its flag and returns this for chaining; setYear
     * takes any value, while the others ignore out-of-range input and leave both field and flag
     * untouched. None of them refresh fhirString.
     */
    TimeStruct setYear(int data) {
        calendar.set(Calendar.YEAR, data);
        this.tm_year_set = true;
        return  this;
    }

    TimeStruct setMonth(int data) {
        if (data > 0 && data < 13) {
            // Calendar months start at 0, so January (1) is stored as 0.
            calendar.set(Calendar.MONTH, data-1);
            this.tm_mon_set = true;
        }
        return  this;
    }

    TimeStruct setDay(int data) {
        if (data > 0 && data < 32) {
            calendar.set(Calendar.DAY_OF_MONTH, data);
            this.tm_mday_set = true;
        }
        return  this;
    }

    TimeStruct setHour(int data) {
        if (data >= 0 && data < 24) {
            calendar.set(Calendar.HOUR_OF_DAY, data);
            this.tm_hour_set = true;
        }
        return  this;
    }

    TimeStruct setMin(int data) {
        if (data >= 0 && data < 60) {
            calendar.set(Calendar.MINUTE, data);
            this.tm_min_set = true;
        }
        return  this;
    }

    TimeStruct setSec(int data) {
        if (data >= 0 && data < 60) {
            calendar.set(Calendar.SECOND, data);
            this.tm_sec_set = true;
        }
        return  this;
    }

    TimeStruct setMillisec(int data) {
        if (data >= 0 && data < 1000) {
            calendar.set(Calendar.MILLISECOND, data);
            this.tm_millisec_set = true;
        }
        return  this;
    }

    /**
     * Fixes the zone to a constant offset in minutes, e.g. -330 gives the ID "GMT-0530" and a raw
     * offset of -19800000 ms. The explicit flag is set and the default flag cleared, so rendering
     * reads this raw offset.
     */
    TimeStruct setOffset(int data) {
        int offsetHr = data / 60;
        int offsetMin = data % 60;
        String offsetString;
        if (offsetHr < 0) {
            offsetString = String.format(Locale.US, "%03d", offsetHr) + String.format(Locale.US, "%02d", -offsetMin);
        }
        else {
            offsetString = "+" + String.format(Locale.US, "%02d", offsetHr) + String.format(Locale.US, "%02d", offsetMin);
        }
        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT" + offsetString);
        gmtTimeZone.setRawOffset(data * 60000);
        calendar.setTimeZone(gmtTimeZone);
        calendar.getTimeZone().useDaylightTime();
        this.tm_offset_set = true;
        this.tm_default_offset_set = false;
        return this;
    }

    /**
     * Converts seconds counted from 1900 on the offset's wall clock, a fraction in 1/65536-second
     * units and an offset in minutes into a value with that fixed offset. Subtracting the
     * 1900-to-1970 gap and the offset gives UTC seconds, and the fraction is scaled by 1000/65536
     * with rounding, e.g. 32768 gives 500 ms.
     */
    public static TimeStruct getTimeStructFromBaseOffsetTimeAttr(long fhirTime, long fhirTimeUsec, int utcOffset) {
        Calendar cal = Calendar.getInstance();
        cal.clear();

        long epochTime = (fhirTime - SECONDS_FROM_1900_TO_1970-utcOffset*60) * 1000 +
                (((fhirTimeUsec * 1000) + 32768) / 65536);

        cal.setTimeInMillis(epochTime);

        // Putting the offset and a matching "GMT±hhmm" ID on the calendar's zone makes
        // getTimeStructFromCalendar accept it as a fixed GMT zone and read the raw offset back.
        cal.getTimeZone().setRawOffset(utcOffset * 60000);

        int offsetHr = utcOffset / 60;
        int offsetMin = utcOffset % 60;

        String offsetString = offsetHr <0?
                String.format(Locale.US, "%03d",offsetHr) +
                String.format(Locale.US, "%02d",-offsetMin):
                "+" + String.format(Locale.US, "%02d",offsetHr) +
                String.format(Locale.US, "%02d",offsetMin);

        cal.getTimeZone().setID("GMT"+offsetString);

        return getTimeStructFromCalendar(cal);
    }

    /**
     * Checks the length for the chosen layout, at least 7 bytes without the fraction and 10 with
     * it, then replaces a zero month (index 2) or day (index 3) with 1 so the date still parses.
     * The replacement writes into the caller's array.
     */
    public static TimeStruct getTimeStructFromBtleTime(byte[] btleTime, boolean useMillisec) throws IllegalArgumentException {
        if (btleTime==null || (!useMillisec && btleTime.length<7) || (useMillisec && btleTime.length<10))
            throw new IllegalArgumentException("BTLE input array is null or of insufficient length");

        if (btleTime[2] == 0) {
            // special case where dates start at 1/1 so no 0 granularity
            btleTime[2] = 1;
        }

        if (btleTime[3] == 0) {
            btleTime[3] = 1;
        }

        return getTimeStructFromBtleArray(btleTime, useMillisec);
    }

    /**
     * Infers the layout from the exact length: 10 bytes means a fraction is present, 7 means none,
     * and anything else is rejected; otherwise it behaves like the two-argument form, including
     * the in-place zero fixes.
     */
    public static TimeStruct getTimeStructFromBtleTime(byte[] btleTime) throws IllegalArgumentException {
        if (btleTime==null)
            throw new IllegalArgumentException("BTLE input string is null");

        boolean useMillisec = false;
        if (btleTime.length == 10) useMillisec = true;
        else {
            // 7 is the mandatory length
            if (btleTime.length!=7)
                throw new IllegalArgumentException("BTLE input array is of incorrect length");
        }

        if (btleTime[2] == 0) {
            // special case where dates start at 1/1 so no 0 granularity
            btleTime[2] = 1;
        }

        if (btleTime[3] == 0) {
            btleTime[3] = 1;
        }

        return getTimeStructFromBtleArray(btleTime, useMillisec);
    }

    /**
     * Builds FHIR text and parses it instead of filling a Calendar directly, so range checks and
     * flags follow the string path, and the result has a default offset. The year is little-endian
     * in bytes 0 and 1, e.g. 0xB2 and 0x07 give 0x07B2 = 1970.
     */
    private static TimeStruct getTimeStructFromBtleArray(byte[] btleTime, boolean useMillisec) {
        int year = (((int) btleTime[0]) & 0xFF) +
                    ((btleTime[1]<<8) & 0xFF00);
        String timeStr = String.format(Locale.US,"%04d",year);
        StringBuilder sb = new StringBuilder(timeStr);

        // Indexes 2 and 3 are preceded by '-', 4 by 'T', and 5 and 6 by ':', giving text such as
        // "1970-01-01T10:20:30".
        for (int tIt = 2; tIt<7; tIt++) {
            if (tIt<4) sb.append("-");
            else if (tIt==4) sb.append("T");
            else sb.append(":");

            sb.append(
                    String.format(Locale.US,"%02d",((int) btleTime[tIt])&0xFF)
            );
        }

        if (useMillisec) {
            // fraction of a second in 1/256 s units, +128 rounds to the nearest millisecond
            int millisTime = ((int)btleTime[8]&0xff)*1000 + 128;
            millisTime = millisTime>>8; // 1 unit = 1/256 s
            // Example: byte 8 = 64 gives (64000 + 128) >> 8 = 250, printed as ".250".
            String millisecStr = String.format(Locale.US, "%03d", millisTime);
            sb.append(".").append(millisecStr);
        }
        return getTimeStructFromFhirString(sb.toString());
    }

    /**
     * Copies a Calendar after checking that its zone is either a fixed GMT zone or the system
     * default; other named zones are rejected. Field flags mirror the input's isSet state. A GMT
     * zone becomes an explicit offset through setOffset, while the default zone gives a default
     * offset whenever the hour is set.
     */
    public static TimeStruct getTimeStructFromCalendar(Calendar cal) throws IllegalArgumentException {
        if (cal == null)
            throw new IllegalArgumentException("Input Calendar object is null");

        if (!cal.getTimeZone().getID().contains("GMT") &&
                !cal.getTimeZone().getID().equals(TimeZone.getDefault().getID())
                ) throw new IllegalArgumentException("Calendar object can only support the System defaultTimeZone or a fixed time zone indicated by a GMT ID");

        TimeStruct s = new TimeStruct();
        s.calendar = (Calendar) cal.clone();
        s.calendar.setTimeZone(cal.getTimeZone());
        s.tm_year_set = cal.isSet(Calendar.YEAR);
        s.tm_mon_set = cal.isSet(Calendar.MONTH);
        s.tm_mday_set = cal.isSet(Calendar.DAY_OF_MONTH);
        s.tm_hour_set = cal.isSet(Calendar.HOUR_OF_DAY);
        s.tm_min_set = cal.isSet(Calendar.MINUTE);
        s.tm_sec_set = cal.isSet(Calendar.SECOND);
        s.tm_millisec_set = cal.isSet(Calendar.MILLISECOND);

        if (cal.getTimeZone().getID().contains("GMT")) {
            s.setOffset(cal.getTimeZone().getRawOffset()/60000);
        }
        else { // defaultTimeZone
            s.tm_default_offset_set = s.tm_hour_set;
        }

        s.fhirString = getFhirStringFromTimeStruct(s);
        return s;
    }

    /**
     * Current time from Calendar.getInstance, in the system default zone.
     */
    public static TimeStruct now() {
        return getTimeStructFromCalendar(Calendar.getInstance());
    }

    /**
     * Accepts FHIR or DTM text, since the conversion only strips separators, and hands the result
     * to the DTM parser. Example: "1970-01" becomes "197001", a year-and-month value.
     */
    public static TimeStruct getTimeStructFromFhirString(String fhirString) throws IllegalArgumentException {
        if (fhirString == null || fhirString.length() < 4)
            throw new IllegalArgumentException("The input string was null or of insufficient length");

        fhirString = generateDtmString(fhirString);

        return getTimeStructFromDtmString(fhirString);
    }

    /**
     * Parses digits by fixed position (yyyyMMddHHmmss, then '.' and a fraction) and stops at the
     * first part the string does not reach, flagging each part it finds. The offset is whatever
     * follows the first '-' or, failing that, the first '+', which in DTM text can only be the
     * zone. A NumberFormatException becomes an IllegalArgumentException.
     */
    public static TimeStruct getTimeStructFromDtmString(String dtmString) throws IllegalArgumentException {
        // Must have at least 4 digits for the year

        if (dtmString == null || dtmString.length() < 4)
            throw new IllegalArgumentException("The input string was null or of insufficient length");

        try {
            TimeStruct s = new TimeStruct();

            int year = Integer.parseInt(dtmString.substring(0, 4));

            int indexOfOffset;
            indexOfOffset = dtmString.indexOf("-");
            if (indexOfOffset == -1) {
                indexOfOffset = dtmString.indexOf("+");
            }

            String utcOffset=null;
            if (indexOfOffset != -1) {
                utcOffset = dtmString.substring(indexOfOffset);
            }

            if (dtmString.contains("-0000")) {
                // -0000 has to be written back as is rather than as +00:00
                s.utcOnly = true;
            }

            s.setYear(year);

            int mon, mday, hour, min, sec, dec, off;

            if (dtmString.length() >= 6) {
                mon = Integer.parseInt(dtmString.substring(4, 6));

                if (mon < 1 || mon > 12) {
                    throw new IllegalArgumentException("Month ranges from 1 to 12");
                }

                s.setMonth(mon);

                dec = -1;
                if (dtmString.length() >= 8) {
                    mday = Integer.parseInt(dtmString.substring(6, 8));

                    // February gains a day for any year divisible by four, checked with year & 3.
                    int maximumDays = daysInMonth[mon - 1];
                    if ((mon == 2) && ((year & 3) == 0)) {
                        maximumDays++;
                    }

                    if (mday < 1 || mday > maximumDays) {
                        throw new IllegalArgumentException("Day must range from 1 to maximum number of days in that month");
                    }

                    s.setDay(mday);

                    // Fewer than ten characters means a plain date; it returns before offset
                    // handling, so no default offset is attached.
                    if (dtmString.length() < 10) {
                        s.fhirString = getFhirStringFromTimeStruct(s);
                        return s;
                    }

                    hour = Integer.parseInt(dtmString.substring(8, 10));

                    if (hour < 0 || hour > 23) {
                        throw new IllegalArgumentException("Hours must range from 1 to 23");
                    }

                    s.setHour(hour);

                    if (dtmString.length() >= 12) {
                        String test = dtmString.substring(10, 12);
                        // a sign here means the offset follows without minutes
                        if (!test.contains("+") && !test.contains("-")) {
                            min = Integer.parseInt(dtmString.substring(10, 12));
                            if (min < 0 || min > 59) {
                                throw new IllegalArgumentException("Minutes must range from 0 to 59");
                            }

                            s.setMin(min);

                            if (dtmString.length() >= 14) {
                                test = dtmString.substring(12, 14);
                                if (!test.contains("+") && !test.contains("-")) {
                                    sec = Integer.parseInt(dtmString.substring(12, 14));

                                    if (sec < 0 || sec > 59) {
                                        throw new IllegalArgumentException("Seconds must range from 0 to 59");
                                    }
                                    s.setSec(sec);

                                    // A fraction needs '.' at index 14 and at least one digit
                                    // after it.
                                    if (dtmString.length() > 15 && dtmString.charAt(14)=='.') {
                                        //decimal
                                        int consumerCount;
                                        if (indexOfOffset == -1) {
                                            // reach till the end of the string if no offset exists
                                            consumerCount = dtmString.length() - 15;
                                        }
                                        else {
                                            // Example: "19700101102030.5-0500" has its offset at
                                            // index 16, so one digit is read and the loop below
                                            // scales 5 up to 500 ms.
                                            consumerCount = indexOfOffset - 15;
                                        }

                                        dec = Integer.parseInt(dtmString.substring(15, 15 + consumerCount));
                                        while (consumerCount < 3) {
                                            dec *= 10;
                                            consumerCount++;
                                            // fractions with fewer than 3 digits are scaled up to milliseconds
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Only the "±hhmm" form is accepted: "-0530" gives -5*60 - 30 = -330 minutes and
                // "+0530" gives 330. No offset with a set hour means local time, and any other
                // offset text is rejected.
                if (utcOffset != null && utcOffset.length() == 5) {
                    String offHrStr = utcOffset.substring(0,3);
                    String offMinStr = utcOffset.substring(3);
                    off = Integer.parseInt(offHrStr)*60;
                    off =  (utcOffset.charAt(0) == '-') ? (off - Integer.parseInt(offMinStr)) :
                            (off + Integer.parseInt(offMinStr));
                    s.setOffset(off);
                } else if (utcOffset == null && s.tm_hour_set) {
                    // default offset is set
                    s.tm_default_offset_set = true;
                } else if (utcOffset != null) {
                    throw new IllegalArgumentException("Time zone " + utcOffset + " badly formatted");
                }

                // The fraction is applied last; dec stays -1 when none was parsed, and setMillisec
                // accepts only 0 to 999.
                if (dec != -1) {
                    s.setMillisec(dec);
                }
            } else {
                s.setYear(year);
            }

            s.fhirString = getFhirStringFromTimeStruct(s);
            return s;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The input calendar digits were not numbers");
        }
    }

    /**
     * Renders FHIR text from the flags, nesting each level inside the previous one so no level is
     * skipped; null if the year is unset. The offset is only added after an hour: explicit offsets
     * come from the zone's raw offset, default ones from getOffset, which includes daylight saving
     * at that instant.
     */
    private static String getFhirStringFromTimeStruct(TimeStruct s) {
        if (s == null || !s.isYearSet())
            return null;

        String buildString = String.format(Locale.US, "%04d", s.getYear());

        if (s.isMonthSet()) {
            buildString += "-" + String.format(Locale.US, "%02d", s.getMonth());
            if (s.isDaySet()) {
                buildString += "-" + String.format(Locale.US, "%02d", s.getDay());
                if (s.isHourSet()) {
                    buildString += "T" + String.format(Locale.US, "%02d", s.getHour());
                    if (s.isMinSet()) {
                        buildString += ":" + String.format(Locale.US, "%02d", s.getMin());
                        if (s.isSecSet()) {
                            buildString += ":" + String.format(Locale.US, "%02d", s.getSec());
                            if (s.isMillisecSet()) {
                                buildString += "." + String.format(Locale.US, "%03d", s.getMillisec());
                            }
                        }
                    }

                    if (s.isOffsetSet() || s.isDefaultOffsetSet()) {
                        int offsetHr;
                        int offsetMin;

                        if (s.isDefaultOffsetSet()) {
                            offsetHr = s.getOffset() / 60;
                            offsetMin = s.getOffset() % 60;
                        }
                        else if (s.isOffsetSet()) {
                            offsetHr = (s.calendar.getTimeZone().getRawOffset() / 60000) / 60;
                            offsetMin = (s.calendar.getTimeZone().getRawOffset() / 60000) % 60;
                        }
                        else {
                            offsetHr=0;
                            offsetMin=0;
                        }

                        // Negative offsets use "%03d" so the sign stays with two digits, e.g. -330
                        // minutes gives -5 and -30, printed as "-05:30"; positive ones get an
                        // explicit '+', as in "+05:30".
                        buildString += offsetHr < 0 ? String.format(Locale.US, "%03d", offsetHr) + ":" +
                                        String.format(Locale.US, "%02d", -offsetMin) :
                                        "+" + String.format(Locale.US, "%02d", offsetHr) + ":" +
                                        String.format(Locale.US, "%02d", offsetMin);

                        // Turns "+00:00" into "-00:00" when the input said "-0000".
                        if (s.isUtcOnly()) {
                            buildString = buildString.replace("+","-");
                        }

                    }
                }
            }
        }

        return buildString;
    }

    /**
     * Zeller-style congruence in which January and February count as months 13 and 14 of the
     * previous year. Example: 1970-01-01 becomes month 13 of 1969, and 1 + 36 + 69 + 17 + 95 + 4 +
     * 5 = 227; 227 % 7 = 3, plus 1 gives 4, Thursday.
     */
    public static int dayOfWeek(int year, int month, int day) {
        if (month <= 2) {
            month += 12;
            year--;
        }
        /* Monday=1, Tuesday=2, ..., Sunday=7 */
        return (int) (((day
                + (26 * ((long) month + 1) / 10)
                + (year % 100)
                + (year % 100) / 4
                + (year / 100) * 5
                + (year / 100) / 4
                + 5) % 7)+1);
    }

    public static String dayOfWeekString(int dayOfWeek) {
        String daysOfWeek[] = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
        // & 7 keeps negative input in range, % 7 maps 7 (Sunday) to index 0
        return daysOfWeek[(dayOfWeek & 7) % 7];
    }

    /**
     * Shifts epoch milliseconds by the offset so the fields read as wall-clock time at that
     * offset. Time parts come from successive remainders and divisions, and what is left is the
     * day count since 1970-01-01.
     */
    private static TimeStruct getTimeStructFromEpoch(long epochTime, int utcOffsetMin, boolean isLocal) {
        TimeStruct s = new TimeStruct();
        epochTime += (utcOffsetMin * 60000L);
        s.setMillisec((int)(epochTime % 1000));
        epochTime/=1000;
        s.setSec((int)(epochTime % 60));
        epochTime/=60;
        s.setMin((int)(epochTime % 60));
        epochTime/=60;
        s.setHour((int)(epochTime % 24));
        epochTime/=24;

        // civil date from the day count via Julian day arithmetic
        long days = epochTime;
        long year, month, day;
        long x, a, b, c, e;
        // Example: day 0 gives x = 15, a = 2442125, b = 6685, c = 429, e = 14 and day 1; e above
        // 13 selects year 6685 - 4715 = 1970 and month 1.
        x = (4 * days + 102032) / 146097 + 15;
        a = days + 2442113 + x - x / 4;
        b = (20 * a - 2442) / 7305;
        c = a - 365 * b - b / 4;
        e = c * 1000 / 30601;
        day = c - 30 * e - 601 * e / 1000;
        if (e <= 13) {
            year = b - 4716;
            month = e - 1;
        }
        else {
            year = b - 4715;
            month = e - 13;
        }

        s.setYear((int)year);
        s.setMonth((int)month);
        s.setDay((int)day);
        // A local result keeps the calendar's default zone and is marked as default; otherwise the
        // offset becomes an explicit fixed zone.
        s.tm_default_offset_set = isLocal;

        if (!isLocal) {
            s.setOffset(utcOffsetMin);
        }

        int offsetHr = utcOffsetMin / 60;
        int offsetMin = utcOffsetMin % 60;
        String offsetString;
        if (offsetHr < 0) {
            offsetString = String.format(Locale.US,"%03d",offsetHr);
            offsetMin = -offsetMin;
        }
        else {
            offsetString = "+" + String.format(Locale.US,"%02d",offsetHr);
        }

        // The string is assembled here instead of by getFhirStringFromTimeStruct, always down to
        // milliseconds and with the year unpadded.
        s.fhirString = "" + year +
                "-" + String.format(Locale.US,"%02d",month) +
                "-" + String.format(Locale.US,"%02d",s.getDay()) +
                "T" + String.format(Locale.US,"%02d",s.getHour()) +
                ":" + String.format(Locale.US,"%02d",s.getMin()) +
                ":" + String.format(Locale.US,"%02d",s.getSec()) +
                "." + String.format(Locale.US,"%03d",s.getMillisec());

        // The offset text is formatted from utcOffsetMin as "±hh:mm" for both local and explicit
        // results.
        if (s.isHourSet()) {
            s.fhirString += offsetString + ":" +
                    String.format(Locale.US, "%02d", offsetMin);
        }

        return s;
    }

    /**
     * Uses the system zone's offset at that instant, daylight saving included, and marks it as
     * default, so getAbsoluteTimeFhirString yields the bare local time.
     */
    public static TimeStruct getTimeStructFromEpochNoOffset(long epochTime) {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        long offset = defaultTimeZone.getOffset(epochTime)/60000; //min
        return getTimeStructFromEpoch(epochTime,(int)offset,true);
    }

    /**
     * Keeps the given offset as an explicit fixed zone; e.g. epoch 0 with 60 gives
     * "1970-01-01T01:00:00.000+01:00".
     */
    public static TimeStruct getTimeStructFromEpochAndOffset(long epochTime, int utcOffsetMin) {
        return getTimeStructFromEpoch(epochTime, utcOffsetMin, false);
    }

    /**
     * One step of the 37-based fold used by hashCode; int overflow wraps silently.
     */
    private int hashHelper(int currentHash, int hashToAdd) {
        return (currentHash*37) + hashToAdd;
    }

}
