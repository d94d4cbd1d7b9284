package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents an intermediary which contains the data of a measurement (an observation of type measurement).
 *
 */
public class MetricIntermediary implements Parcelable {
    /* Measurement Status flags */
    /** Measurement alarm inhibited */
    public static final int MSMT_AL_INHIBITED    = 0x0001;
    /** Measurement in alarm */
    public static final int MSMT_IN_ALARM        = 0x0002;
    /** Measurement ongoing */
    public static final int MSMT_ONGOING         = 0x0020;
    /** Early indication (call for attention) */
    public static final int EARLY_INDICATION     = 0x0040;
    /** Validated data */
    public static final int VALIDATED_DATA       = 0x0080;
    /** Qualified data (manually validated) */
    public static final int QUALIFIED_DATA       = 0x0100;
    /** Simulated/faked demo data */
    public static final int DEMO_DATA            = 0x0400;
    /** Simulated/faked test values, not for processing */
    public static final int TEST_DATA            = 0x0800;
    /** Calibration data */
    public static final int CALIBRATION_ONGOING  = 0x1000;
    /** Data value is not available */
    public static final int NOT_AVAILABLE        = 0x2000;
    /** Data value is questionable or limited support */
    public static final int QUESTIONABLE         = 0x4000;
    /** Data value is invalid */
    public static final int INVALID              = 0x8000;

    /** Indicates if the measurement time is the absolute time, i.e. no time offset has been set */
    private boolean usesAbsoluteTime             = false;
    /** Indicates if the measurement time uses base offset time, i.e. an epoch and an offset has been set */
    private boolean usesBaseOffsetTime           = false;
    /** Indicates if the measurement time uses relative time, i.e. the time is set as the PHD is running */
    private boolean usesRelativeTime             = false;
    /** Indicates the measurement uses hi-res relative time*/
    private boolean usesHiResRelativeTime        = false;
    /** Indicates if there is a set of the date time */
    private boolean hasDateTimeAdjustment        = false;
    /** Indicates if the PHG set the time */
    private boolean phgSetTime                   = false;
    /** Indicates if is a measurement of the MDS */
    private boolean isAMdsMeasurement            = false;
    /** Contains the timeStamp provided by the agent (applicable in absolute or base-offset time), null in relative time */
    private TimeStruct agentTimeStamp            = null;
    /** Contains the relative timeStamp (applicable in relative or hi-res relative time), 0 in absolute time */
    private long agentRelativeTimeStamp          = 0;
    /** Indicates the time the measurement has been received*/
    private TimeStruct timeOfMeasurementReception = null;
    /** The date time adjustment (applicable only if hasDateTimeAdjustment is set to true)*/
    private long dateTimeAdjustment              = 0;
    /** Type code of the measurement*/
    private long measurementTypeCode             = 0;
    /** Numeric data (applicable only if hasDateTimeAdjustment is set to false)*/
    private NumericEntry numericEntry            = null;
    /** Indicates if the entry is a simple numeric*/
    private boolean isANumeric                   = false;
    /** List of entries which contain the compound numeric data (applicable only if hasDateTimeAdjustment is set to false)*/
    private ArrayList<CompoundEntry> compoundEntries = new ArrayList<>();
    /** Indicates if the entry is a compound numeric */
    private boolean isACompoundNumeric           = false;
    /** Enumeration data (applicable only if hasDateTimeAdjustment is set to false)*/
    private EnumEntry enumEntry                  = null;
    /** Indicates if the entry is an enumeration */
    private boolean isAEnum                      = false;
    /** High resolution data (applicable only if hasDateTimeAdjustment is set to false)*/
    private RtsaEntry rtsaEntry                  = null;
    /** Indicates if the entry is an RTSA */
    private boolean isARtsa                      = false;
    /** Handle of the measurement (the identifier of the object in the PHG)*/
    private int handle                           = -1;
    /** Pid of the measurement */
    private int personId                         = 65535;
    /** Contains the facets */
    private Facets facets                        = null;
    /** Indicates if facets are attached to the measurement */
    private boolean hasFacets                    = false;
    /** Indicates if a measurement status is attached to the measurement */
    private boolean hasMeasurementStatus         = false;
    /** Contains measurement status flags as defined by Measurement Status attribute */
    private int measurementStatus                = 0;
    /** Indicates if there is a time Fault with the measurement */
    private boolean hasTimeFault                 = false;
    /** Contains the reference of the VMO(s) where this measurement has been extracted */
    private ArrayList<Integer> sourceHandleRefs  = new ArrayList<>();
    /** Contains the optional Supplemental Types Nomenclature */
    private ArrayList<Long> supplementalTypesNomenclatures = new ArrayList<>();
    /** Contains the measurement Id for cross references (valid only if hasDateTimeAdjustment is false)*/
    private String measurementId                  = "";

    /**
     * Private constructor not callable from the outside.
     */
    private MetricIntermediary() {

    }

    /**
     * Metric Creator
     */
    public static final Creator<MetricIntermediary> CREATOR = new Creator<MetricIntermediary>() {
        @Override
        public MetricIntermediary createFromParcel(Parcel in) {
            return new MetricIntermediary(in);
        }

        @Override
        public MetricIntermediary[] newArray(int size) {
            return new MetricIntermediary[size];
        }
    };

    /**
     * Creates a measurement intermediary.
     * @param nomenclatureCode the 32-bit nomenclature code of the measurement
     * @param timeOfReception the time of measurement reception
     * @param measurementId the measurementId for cross references
     * @return an initialized measurement
     * @throws IllegalArgumentException throws a new instance of illegal argument exception
     *
     * @implNote This method shall be used to create a common measurement
     */
    public static MetricIntermediary createMeasurementIntermediary(long nomenclatureCode, final TimeStruct timeOfReception, final String measurementId)
            throws IllegalArgumentException {
        // The nomenclature code is kept in a long so the full unsigned 32-bit range fits. Codes
        // below 0x00010000 are rejected, as are a null reception time and a null measurementId.
        if (nomenclatureCode < 0x00010000 || nomenclatureCode > 0xFFFFFFFFL || timeOfReception == null || measurementId == null)
            throw new IllegalArgumentException("Invalid 32-bit nomenclature code or measurement reception time or measurementId is null");
        MetricIntermediary output = new MetricIntermediary();
        output.measurementTypeCode = nomenclatureCode;
        output.timeOfMeasurementReception = timeOfReception;
        output.measurementId = measurementId;
        return output;
    }

    /**
     * Creates a date time adjustment intermediary for a MDS with absolute or base-offset time.
     * @param dateTimeAdjustment the date time adjustments
     * @param mdsIntermediary the MDS (Phg or Agent) containing the type of time
     * @param timeOfAdjustmentReception the time of adjustment reception
     * @return an initialized date time adjustment intermediary
     * @throws IllegalArgumentException throws a new instance of illegal argument exception
     * @implNote This method shall be used to create a date time adjustment. It is only applicable if the MDS makes use of absolute time or base-offset time.
     */
    public static MetricIntermediary createDateTimeAdjustmentIntermediary(long dateTimeAdjustment, final MdsIntermediary mdsIntermediary, final TimeStruct timeOfAdjustmentReception)
            throws IllegalArgumentException {
        if (mdsIntermediary == null || timeOfAdjustmentReception == null)
            throw new IllegalArgumentException("MdsIntermediary and/or time of adjustment reception is null");
        // An adjustment of zero is rejected as well as relative-only time, so every adjustment
        // intermediary carries a non-zero shift.
        if ((!mdsIntermediary.isHasBaseOffsetTime() && !mdsIntermediary.isHasAbsoluteTime()) || dateTimeAdjustment == 0)
            throw new IllegalArgumentException("Date time adjustments are only applicable if absolute or base-offset time is supported");
        MetricIntermediary output = new MetricIntermediary();
        // Setting this flag makes every entry setter throw afterwards, so an adjustment
        // intermediary can never carry measurement data.
        output.hasDateTimeAdjustment = true;
        output.dateTimeAdjustment = dateTimeAdjustment;
        output.timeOfMeasurementReception = timeOfAdjustmentReception;
        return output;
    }

    /**
     * This method provides the calculation of the coordinated universal measurement time.
     * It shall not be called for date time adjustment intermediaries, only for measurement intermediaries.
     *
     * @param mdsIntermediary the MDS containing the required time information from the MDS and from the PHG
     * @return an initialized TimeStruct object, or null if no time can be derived.
     * @implNote This intermediary is not modified; the time fault flag of the MdsIntermediary may be set.
     */

    public TimeStruct getCorrectedTimeStamp(final MdsIntermediary mdsIntermediary) throws IllegalArgumentException {
        if (mdsIntermediary == null)
            throw new IllegalArgumentException("Input MdsIntermediary is null");
        // No agent time was set on this intermediary, so the reception time is used. This also
        // covers date time adjustment intermediaries.
        if (!usesAbsoluteTime && !usesBaseOffsetTime && !usesRelativeTime && !usesHiResRelativeTime)
            return new TimeStruct(timeOfMeasurementReception);
        TimeStruct mdsTimeStamp = null;
        if (usesAbsoluteTime || usesBaseOffsetTime) {
            // The adjusted wall clock, when present, takes precedence over the raw PHD wall clock.
            if (mdsIntermediary.getAdjustedPhdCurrentWallClockTime() == null)
                mdsTimeStamp = mdsIntermediary.getPhdCurrentWallClockTime();
            else
                mdsTimeStamp = mdsIntermediary.getAdjustedPhdCurrentWallClockTime();
            // A missing wall clock is recorded as a time fault on the MDS, so the fault branch
            // below is taken. This is why mdsTimeStamp is never dereferenced as null in the
            // absolute and base-offset branches.
            if (mdsTimeStamp == null)
                mdsIntermediary.setHasTimefault();
        } else {
            // A relative-time measurement from an MDS that reports no relative clock marks the MDS
            // itself with a time fault. That side effect outlives this call.
            if (!(mdsIntermediary.isHasHiResRelativeTime() || mdsIntermediary.isHasRelativeTime())) {
                mdsIntermediary.setHasTimefault();
            }
        }
        // A time fault or a PHG-set clock on either side means the MDS clock cannot be compared
        // with the PHG. Only the agent stamp itself can be used then, and relative time gives null
        // because it has no wall-clock anchor.
        if (hasTimeFault || mdsIntermediary.isHasTimeFault() || mdsIntermediary.isHasPhgSetTime() || isPhgSetTime()) {
            if (!usesAbsoluteTime && !usesBaseOffsetTime)
                return null;
            else if (mdsIntermediary.getPhgCoincidentTime().isDefaultOffsetSet() || usesBaseOffsetTime)
                return new TimeStruct(agentTimeStamp);
            // Moves the agent epoch by the offset difference, given in minutes and converted to
            // milliseconds, and then labels the result with the PHG offset. For example, agent
            // offset 120 and PHG offset 60 add (120 − 60) × 60 × 1000 = 3,600,000 ms.
            return TimeStruct.getTimeStructFromEpochAndOffset(
                    agentTimeStamp.getEpoch() + (agentTimeStamp.getOffset() - mdsIntermediary.getPhgCoincidentTime().getOffset()) * 60 * 1000,
                    mdsIntermediary.getPhgCoincidentTime().getOffset());
        }

        // Decides whether the PHG clock or the agent clock is the reference. This is evaluated
        // only after fault handling, so mdsTimeStamp is non-null in the absolute and base-offset
        // branches below.
        boolean isPhgBetterSync = isPhgBetterSynced(mdsIntermediary);
        if (usesAbsoluteTime) {
            if (isPhgBetterSync) {
                if (mdsIntermediary.getPhgCoincidentTime().isDefaultOffsetSet()) {
                    // The agent stamp is shifted by the gap between the PHG coincident epoch and
                    // the MDS wall clock. For example, a PHG epoch of 10,000 and an MDS epoch of
                    // 9,000 add 1,000 to the agent epoch.
                    long epochInc = mdsIntermediary.getPhgCoincidentTime().getEpoch() - mdsTimeStamp.getEpoch();
                    return new TimeStruct(agentTimeStamp).addToEpoch(epochInc);
                }
                else {
                    // The MDS epoch is first re-expressed under the PHG offset, so the epoch
                    // difference is taken between values with the same offset.
                    TimeStruct mdsTimeAtPhgSetTime = TimeStruct.getTimeStructFromEpochAndOffset(mdsTimeStamp.getEpoch(),
                            mdsIntermediary.getPhgCoincidentTime().getOffset());
                    long epochInc = mdsIntermediary.getPhgCoincidentTime().getEpoch() - mdsTimeAtPhgSetTime.getEpoch();
                    return TimeStruct.getTimeStructFromEpochAndOffset(agentTimeStamp.getEpoch() + epochInc,
                            mdsIntermediary.getPhgCoincidentTime().getOffset());
                }
            } else {
                // When the agent is the better-synced side, the measurement stamp is returned
                // as given.
                return new TimeStruct(agentTimeStamp);
            }
        }
        else if (usesBaseOffsetTime) {
            if (isPhgBetterSync) {
                // Base-offset time shifts both parts. The epoch moves by the epoch gap and the
                // offset by the offset gap, both taken between the PHG coincident time and the MDS
                // clock.
                int offsetInc = mdsIntermediary.getPhgCoincidentTime().getOffset() - mdsTimeStamp.getOffset();
                long epochInc = mdsIntermediary.getPhgCoincidentTime().getEpoch() - mdsTimeStamp.getEpoch();
                return TimeStruct.getTimeStructFromEpochAndOffset(agentTimeStamp.getEpoch() + epochInc,
                        agentTimeStamp.getOffset() + offsetInc);
            }
            else {
                return new TimeStruct(agentTimeStamp);
            }
        }
        else {
            // Reached for relative and hi-res relative time only. The MDS relative clock chosen
            // here must match the unit of agentRelativeTimeStamp.
            long mdsRelativeTime = usesRelativeTime ? mdsIntermediary.getPhdCurrentRelativeTime() :
                    mdsIntermediary.getPhdCurrentHiResRelativeTime();
            // Relative stamps are stored already scaled (relative ticks × 125, hi-res as given),
            // so dividing the difference by 1000 gives the milliseconds added to the PHG epoch.
            // For example, a measurement 80 ticks before the current MDS relative time gives
            // (−10000)/1000 = −10 ms. A negative result places the measurement before the
            // coincident time, and integer division truncates toward zero.
            long measurementRelativeTime = (agentRelativeTimeStamp - mdsRelativeTime) / 1000;
            if (mdsIntermediary.getPhgCoincidentTime().isDefaultOffsetSet())
                return TimeStruct.getTimeStructFromEpochNoOffset(mdsIntermediary.getPhgCoincidentTime().getEpoch()
                        + measurementRelativeTime);
            else
                return TimeStruct.getTimeStructFromEpochAndOffset(mdsIntermediary.getPhgCoincidentTime().getEpoch()
                    + measurementRelativeTime, mdsIntermediary.getPhgCoincidentTime().getOffset());
        }
    }

    public long getMeasurementTypeCode() {
        return measurementTypeCode;
    }

    public boolean isHasDateTimeAdjustment() {
        return hasDateTimeAdjustment;
    }

    public long getDateTimeAdjustment() {
        return dateTimeAdjustment;
    }

    public long getAgentRelativeTimeStamp() {
        return agentRelativeTimeStamp;
    }

    public List<CompoundEntry> getCompoundEntries() {
        // This is a read-only view. Changes go through addCompoundEntry and clearCompoundEntryList
        // only.
        return Collections.unmodifiableList(compoundEntries);
    }

    public NumericEntry getNumericEntry() {
        return numericEntry;
    }

    public EnumEntry getEnumEntry() {
        return enumEntry;
    }

    public RtsaEntry getRtsaEntry() {
        return rtsaEntry;
    }

    public List<Integer> getSourceHandleRefs() {
        return Collections.unmodifiableList(sourceHandleRefs);
    }

    public List<Long> getSupplementalTypesNomenclatures() {
        return Collections.unmodifiableList(supplementalTypesNomenclatures);
    }

    public int getPersonId() {
        return personId;
    }

    public int getMeasurementStatus() {
        return measurementStatus;
    }

    public Facets getFacets() {
        return facets;
    }

    public TimeStruct getTimeOfMeasurementReception() {
        return timeOfMeasurementReception;
    }

    public boolean isNumeric() {
        return isANumeric;
    }

    public boolean isCompoundNumeric() {
        return isACompoundNumeric;
    }

    public boolean isEnumeration() {
        return isAEnum;
    }

    public boolean isRtsa() {
        return isARtsa;
    }

    public boolean isHasFacets() {
        return hasFacets;
    }

    public boolean isHasMeasurementStatus() {
        return hasMeasurementStatus;
    }

    public boolean isHasTimeFlaut() {
        return hasTimeFault;
    }

    public boolean isUsesRelativeTime() {
        return usesRelativeTime;
    }

    public boolean isUsesAbsoluteTime() {
        return usesAbsoluteTime;
    }

    public boolean isUsesBaseOffsetTime() {
        return usesBaseOffsetTime;
    }

    public boolean isUsesHiResRelativeTime() {
        return usesHiResRelativeTime;
    }

    public boolean isUsesPhgTime() {
        return !usesHiResRelativeTime && !usesBaseOffsetTime &&
                !usesRelativeTime && !usesAbsoluteTime;
    }

    public boolean isMdsMeasurement() {
        return isAMdsMeasurement;
    }

    public boolean isPhgSetTime() {
        return phgSetTime;
    }

    public int getHandle() {
        return handle;
    }

    public String getMeasurementId() {
        return measurementId;
    }

    public TimeStruct getAgentTimeStamp() {
        return agentTimeStamp;
    }

    /**
     * Sets whether the PHG set the time
     * @param phgSetTime true if the PHG set the time
     * @return the MetricIntermediary with the set flag
     */

    public MetricIntermediary setPhgSetTime(boolean phgSetTime) {
        this.phgSetTime = phgSetTime;
        return this;
    }

    /**
     * Sets the handle of the measurement (only the lower 16 bits are kept)
     * @param handle the handle
     * @return the MetricIntermediary with the set handle
     */

    public MetricIntermediary setHandle(int handle) {
        // Only the low 16 bits are kept. For example, 0x12345 becomes 0x2345 and −1 becomes 65535.
        // The default of −1 survives only while setHandle is never called.
        this.handle = (handle & 0x0000FFFF);
        return this;
    }

    /**
     * Sets the time stamp of the agent
     * @param agentTimeStamp the time stamp of the agent -> Absolute or base-offset time
     */

    public MetricIntermediary setAgentTimeStamp(final String agentTimeStamp)
            throws IllegalArgumentException {
        this.agentTimeStamp = TimeStruct.getTimeStructFromFhirString(agentTimeStamp);
        // The presence of an offset alone decides between absolute and base-offset time. The
        // relative flags are cleared so that exactly one time mode is active.
        this.usesAbsoluteTime = !this.agentTimeStamp.isOffsetSet();
        this.usesBaseOffsetTime = this.agentTimeStamp.isOffsetSet();
        this.usesRelativeTime = false;
        this.usesHiResRelativeTime = false;
        return this;
    }

    /**
     * Sets the time stamp of the agent
     * @param agentTimeStamp the time stamp of the agent -> Absolute or base-offset time
     */

    public MetricIntermediary setAgentTimeStamp(final TimeStruct agentTimeStamp)
            throws IllegalArgumentException {
        if (agentTimeStamp == null)
            throw new IllegalArgumentException("Input TimeStruc is null");
        this.agentTimeStamp = agentTimeStamp;
        // Same mode rule as the String overload: exactly one of the four time flags ends up true.
        this.usesAbsoluteTime = !agentTimeStamp.isOffsetSet();
        this.usesBaseOffsetTime = this.agentTimeStamp.isOffsetSet();
        this.usesRelativeTime = false;
        this.usesHiResRelativeTime = false;
        return this;
    }

    /**
     * Sets the relative time stamp of the agent
     * @param agentRelativeTimeStamp the relative time stamp of the agent
     * @apiNote The application shall call this method only for relative time PHDs. For absolute and base-offset time please
     * call the setAgentTimeStamp
     */

    public MetricIntermediary setAgentRelativeTimeStamp(long agentRelativeTimeStamp) throws IllegalArgumentException {
        if (agentRelativeTimeStamp < 0) {
            throw new IllegalArgumentException("The relative time cannot be negative");
        }
        // Exactly one time mode flag is set. Calling a time setter again replaces the previous
        // mode.
        usesRelativeTime = true;
        usesAbsoluteTime = false;
        usesBaseOffsetTime = false;
        usesHiResRelativeTime = false;
        // Scaling by 125 puts relative ticks on the same scale as hi-res values, so both share the
        // /1000 in getCorrectedTimeStamp. For example, 8 ticks are stored as 1000, which becomes 1
        // ms there.
        this.agentRelativeTimeStamp = agentRelativeTimeStamp * 125;
        return this;
    }

    /**
     * Sets the hi-resolution relative time stamp of the agent
     * @param agentHiResRelativeTimeStamp the relative time stamp of the agent
     * @apiNote The application shall call this method only for hi-resolution relative time PHD units. For absolute, base-offset time or
     * relative time please call setAgentRelativeTimeStamp or setAgentTimeStamp
     */

    public MetricIntermediary setAgentHiResRelativeTimeStamp(long agentHiResRelativeTimeStamp) {
        usesRelativeTime = false;
        usesAbsoluteTime = false;
        usesBaseOffsetTime = false;
        usesHiResRelativeTime = true;
        this.agentRelativeTimeStamp = agentHiResRelativeTimeStamp;
        return this;
    }

    /**
     * Sets the numeric entry
     * @param numericEntry the numeric entry
     */

    public MetricIntermediary setNumericEntry(final NumericEntry numericEntry) throws IllegalArgumentException {
        if (numericEntry == null || hasDateTimeAdjustment)
            throw new IllegalArgumentException("Arguement shall not be null or this is DateTimeAdjustment metric");
        // Only one value kind is held at a time. Setting one clears the flags and data of the
        // other three.
        isACompoundNumeric = false;
        isANumeric = true;
        isAEnum = false;
        isARtsa = false;
        this.numericEntry = numericEntry;
        rtsaEntry = null;
        enumEntry = null;
        compoundEntries.clear();
        return this;
    }

    /**
     * Adds a compound entry into the compound entries list
     * @param compoundEntry the compound entry
     */

    public MetricIntermediary addCompoundEntry(final CompoundEntry compoundEntry) throws IllegalArgumentException {
        if (compoundEntry == null || hasDateTimeAdjustment)
            throw new IllegalArgumentException("Argument shall not be null or this is a DateTimeAdjustment metric");
        // Unlike the other setters, this appends to the existing compound list rather than
        // replacing it, while dropping any numeric, enum or RTSA data.
        isACompoundNumeric = true;
        isANumeric = false;
        isAEnum = false;
        isARtsa = false;
        this.compoundEntries.add(compoundEntry);
        rtsaEntry = null;
        numericEntry = null;
        enumEntry = null;
        return this;
    }

    /**
     * Clears the compound entries
     */

    public MetricIntermediary clearCompoundEntryList() {
        // The compound flag is left as it is, so isCompoundNumeric() may still be true with an
        // empty list.
        this.compoundEntries.clear();
        return this;
    }

    /**
     * Sets the enumeration entry
     * @param enumEntry the enumeration entry
     */

    public MetricIntermediary setEnumEntry(final EnumEntry enumEntry) throws IllegalArgumentException {
        if (enumEntry == null || hasDateTimeAdjustment)
            throw new IllegalArgumentException("Argument shall not be null or this is a DateTimeAdjustment metric");
        isACompoundNumeric = false;
        isANumeric = false;
        isAEnum = true;
        isARtsa = false;
        this.enumEntry = enumEntry;
        rtsaEntry = null;
        numericEntry = null;
        compoundEntries.clear();
        return this;
    }

    /**
     * Sets the high-resolution entry
     * @param rtsaEntry the high resolution entry
     */

    public MetricIntermediary setRtsaEntry(final RtsaEntry rtsaEntry) throws IllegalArgumentException {
        if (rtsaEntry == null || hasDateTimeAdjustment)
            throw new IllegalArgumentException("Argument shall not be null or this is a DateTimeAdjustment metric");
        isACompoundNumeric = false;
        isANumeric = false;
        isAEnum = false;
        isARtsa = true;
        this.rtsaEntry = rtsaEntry;
        enumEntry = null;
        numericEntry = null;
        compoundEntries.clear();
        return this;
    }

    /**
     * Adds a Supplemental Types Nomenclature into the list
     * @param supplementalTypesNomenclature the supplemental type nomenclature
     * @return the MetricIntermediary instance with the added Supplemental Type Nomenclature
     */

    public MetricIntermediary addSupplementalTypesNomenclatures(long supplementalTypesNomenclature)
    throws IllegalArgumentException{
        if(supplementalTypesNomenclature < 0x00010000) {
            throw new IllegalArgumentException("Invalid nomenclature code");
        }
        // A code above 32 bits keeps only its low 32 bits. For example, 0x100010000 is stored as
        // 0x00010000.
        this.supplementalTypesNomenclatures.add(supplementalTypesNomenclature & 0xFFFFFFFFL);
        return this;
    }

    /**
     * Clears the Supplemental Types Nomenclature list
     * @return the MetricIntermediary instance cleared from the Supplemental Types Nomenclature list
     */

    public MetricIntermediary clearsupplementalTypesList() {
        this.supplementalTypesNomenclatures.clear();
        return this;
    }

    /**
     * Adds a Source Handle Reference
     * @param sourceHandleRef the source handle reference
     * @return the MetricIntermediary instance with the added source handle reference
     */

    public MetricIntermediary addSourceHandleRef(int sourceHandleRef) {
        // Each reference keeps only its low 16 bits, the same as the handle.
        this.sourceHandleRefs.add(sourceHandleRef & 0x0000FFFF);
        return this;
    }

    /**
     * Clears the source handle reference list
     * @return the MetricIntermediary instance cleared from the source handle reference list
     */

    public MetricIntermediary clearsourceHandleReferenceList() {
        this.sourceHandleRefs.clear();
        return this;
    }

    /**
     * Sets the person id
     * @param personId the person id
     * @return the MetricIntermediary with the set person id flag
     */

    public MetricIntermediary setPersonId(int personId) {
        // Masked to 16 bits, so −1 becomes 65535, the same value as the default.
        this.personId = personId & 0x0000FFFF;
        return this;
    }

    /**
     * Sets the time fault flag
     * @param hasTimeFlaut if set to true it enables the time fault flag
     * @return the MetricIntermediary with time fault flag set
     */

    public MetricIntermediary setHasTimeFault(boolean hasTimeFlaut) {
        this.hasTimeFault = hasTimeFlaut;
        return this;
    }

    /**
     * Sets the measurement status flags
     * @param measurementStatus the measurement status flags
     * @return the MetricIntermediary with measurement status flags
     */

    public MetricIntermediary setMeasurementStatus(int measurementStatus) {
        this.hasMeasurementStatus = true;
        // Any call marks the status as present, even with a value of 0. Only the low 16 bits of
        // the flags are kept.
        this.measurementStatus = (measurementStatus & 0x0000FFFF);
        return this;
    }

    /**
     * Sets the facets of this measurement
     * @param facets the facets to be set
     * @return the MetricIntermediary with facets set
     */

    public MetricIntermediary setFacets(final Facets facets) throws IllegalArgumentException {
        if (facets == null) {
            throw new IllegalArgumentException("The value shall not be null");
        }
        this.hasFacets = true;
        this.facets = facets;
        return this;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side shifts every value after it.
     */
    protected MetricIntermediary(Parcel in) {
        usesAbsoluteTime = in.readByte() != 0;
        usesBaseOffsetTime = in.readByte() != 0;
        usesRelativeTime = in.readByte() != 0;
        usesHiResRelativeTime = in.readByte() != 0;
        hasDateTimeAdjustment = in.readByte() != 0;
        phgSetTime = in.readByte() != 0;
        isAMdsMeasurement = in.readByte() != 0;
        agentTimeStamp = in.readParcelable(TimeStruct.class.getClassLoader());
        agentRelativeTimeStamp = in.readLong();
        timeOfMeasurementReception = in.readParcelable(TimeStruct.class.getClassLoader());
        dateTimeAdjustment = in.readLong();
        measurementTypeCode = in.readLong();
        numericEntry = in.readParcelable(NumericEntry.class.getClassLoader());
        isANumeric = in.readByte() != 0;
        // This replaces the list created by the field initializer with the one read from the
        // parcel.
        compoundEntries = in.createTypedArrayList(CompoundEntry.CREATOR);
        isACompoundNumeric = in.readByte() != 0;
        enumEntry = in.readParcelable(EnumEntry.class.getClassLoader());
        isAEnum = in.readByte() != 0;
        rtsaEntry = in.readParcelable(RtsaEntry.class.getClassLoader());
        isARtsa = in.readByte() != 0;
        handle = in.readInt();
        personId = in.readInt();
        facets = in.readParcelable(Facets.class.getClassLoader());
        hasFacets = in.readByte()!= 0;
        hasMeasurementStatus = in.readByte() !=0;
        measurementStatus = in.readInt();
        measurementId = in.readString();
        hasTimeFault = in.readByte() != 0;
        // writeToParcel always writes an array, possibly empty, so the null check only guards
        // against foreign parcels.
        long[] supp = in.createLongArray();
        if (supp!= null)
            for (long value : supp)
                supplementalTypesNomenclatures.add(value);
        int[] source = in.createIntArray();
        if (source != null)
            for (int value : source)
                sourceHandleRefs.add(value);
    }

    /**
     * Copy constructor to generate a deep copy
     * @param other the metric to be copied
     */
    public MetricIntermediary(final MetricIntermediary other) {
        this.usesAbsoluteTime = other.usesAbsoluteTime;
        this.usesBaseOffsetTime = other.usesBaseOffsetTime;
        this.usesRelativeTime = other.usesRelativeTime;
        this.usesHiResRelativeTime = other.usesHiResRelativeTime;
        this.hasDateTimeAdjustment = other.hasDateTimeAdjustment;
        this.phgSetTime = other.phgSetTime;
        this.isAMdsMeasurement = other.isAMdsMeasurement;
        if (other.agentTimeStamp != null)
            this.agentTimeStamp = new TimeStruct(other.agentTimeStamp);
        this.agentRelativeTimeStamp = other.agentRelativeTimeStamp;
        if (other.timeOfMeasurementReception != null)
            this.timeOfMeasurementReception = new TimeStruct(other.timeOfMeasurementReception);
        this.dateTimeAdjustment = other.dateTimeAdjustment;
        this.measurementTypeCode = other.measurementTypeCode;
        // The assignment inside the condition copies the kind flag, and the entry is deep-copied
        // only when that flag is set. The entries of the other kinds stay null or empty.
        if (this.isANumeric = other.isANumeric)
            this.numericEntry = new NumericEntry(other.numericEntry);
        // Each compound entry is copied individually, so the two instances share no mutable entry.
        if (this.isACompoundNumeric = other.isACompoundNumeric)
            for (CompoundEntry entry : other.compoundEntries)
                this.compoundEntries.add(new CompoundEntry(entry));
        if (isAEnum = other.isAEnum)
            this.enumEntry = new EnumEntry(other.enumEntry);
        if (isARtsa = other.isARtsa)
            this.rtsaEntry = new RtsaEntry(other.rtsaEntry);
        this.handle = other.handle;
        this.personId = other.personId;
        // The facets are copied only when hasFacets is set.
        if (hasFacets = other.hasFacets)
            this.facets = new Facets(other.facets);
        this.hasMeasurementStatus = other.hasMeasurementStatus;
        this.measurementStatus = other.measurementStatus;
        // The list elements are immutable boxed values, so copying the references suffices.
        if (!other.sourceHandleRefs.isEmpty())
            this.sourceHandleRefs.addAll(other.sourceHandleRefs);
        if (!other.supplementalTypesNomenclatures.isEmpty())
            this.supplementalTypesNomenclatures.addAll(other.supplementalTypesNomenclatures);
        this.measurementId = other.measurementId;
        this.hasTimeFault = other.hasTimeFault;
    }

    private boolean isPhgBetterSynced(MdsIntermediary mdsIntermediary) {
        // The MDS reporting this exact protocol code always makes the PHG the reference.
        long protocol = Mdc.get32BitCode(8, 7936);
        if (mdsIntermediary.getTimeSyncProtocol() == protocol)
            return true;
        // With an external time source on the agent, the PHG is only preferred if it also uses a protocol of that range
        if ((mdsIntermediary.getTimeCapabilities() & 0x84) != 0
                && mdsIntermediary.getTimeSyncProtocol() >= Mdc.get32BitCode(8, 7937)
                && mdsIntermediary.getTimeSyncProtocol() <= Mdc.get32BitCode(8, 7940))
            return mdsIntermediary.getPhgFields().getTimeSyncProtocol() >= Mdc.get32BitCode(8, 7937)
                    && mdsIntermediary.getPhgFields().getTimeSyncProtocol() <= Mdc.get32BitCode(8, 7940);
        // In every other case the PHG clock is preferred.
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (usesAbsoluteTime ? 1 : 0));
        dest.writeByte((byte) (usesBaseOffsetTime ? 1 : 0));
        dest.writeByte((byte) (usesRelativeTime ? 1 : 0));
        dest.writeByte((byte) (usesHiResRelativeTime ? 1 : 0));
        dest.writeByte((byte) (hasDateTimeAdjustment ? 1 : 0));
        dest.writeByte((byte) (phgSetTime ? 1 : 0));
        dest.writeByte((byte) (isAMdsMeasurement ? 1 : 0));
        dest.writeParcelable(agentTimeStamp, flags);
        dest.writeLong(agentRelativeTimeStamp);
        dest.writeParcelable(timeOfMeasurementReception, flags);
        dest.writeLong(dateTimeAdjustment);
        dest.writeLong(measurementTypeCode);
        dest.writeParcelable(numericEntry, flags);
        dest.writeByte((byte) (isANumeric ? 1 : 0));
        dest.writeTypedList(compoundEntries);
        dest.writeByte((byte) (isACompoundNumeric ? 1 : 0));
        dest.writeParcelable(enumEntry, flags);
        dest.writeByte((byte) (isAEnum ? 1 : 0));
        dest.writeParcelable(rtsaEntry, flags);
        dest.writeByte((byte) (isARtsa ? 1 : 0));
        dest.writeInt(handle);
        dest.writeInt(personId);
        dest.writeParcelable(facets, flags);
        dest.writeByte((byte) (hasFacets ? 1 : 0 ));
        dest.writeByte((byte) (hasMeasurementStatus ? 1 : 0));
        dest.writeInt(measurementStatus);
        dest.writeString(measurementId);
        dest.writeByte((byte) (hasTimeFault ? 1 : 0));
        // The lists are unboxed into primitive arrays, and the constructor boxes them back in the
        // same order.
        long[] supp = new long[supplementalTypesNomenclatures.size()];
        for (int i = 0; i < supplementalTypesNomenclatures.size(); ++i)
            supp[i] = supplementalTypesNomenclatures.get(i);
        dest.writeLongArray(supp);
        int[] source = new int[sourceHandleRefs.size()];
        for (int i = 0; i < sourceHandleRefs.size(); ++i)
            source[i] = sourceHandleRefs.get(i);
        dest.writeIntArray(source);
    }
}
