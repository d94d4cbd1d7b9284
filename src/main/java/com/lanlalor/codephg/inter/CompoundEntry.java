package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A CompoundEntry represents a single entity inside a compound numeric observation.  
 * The five object fields correspond to the information required in the MDC_ATTR_NU_CMPD_VAL_OBS object 
 * specification. The fields are:
 * <p><ul>
 * <li>value: The numeric sub observation value
 * <li>subType32: A 32 bit numeric code with a valid value in the MDC_PART_OBJ class or the MDC_PART_SETTINGS 
 * class. This code represents the observation sub type.
 * <li>unitCode32: A 32 bit numeric code with a valid value in the MDC_PART_UNIT class or the MDC_PART_SETTINGS 
 * class. This code represents the unit of measure of the observation sub value.
 * <li>status: A 16 bit numeric value. representing the bit map of the observation sub values. Valid values are in the 
 * MDC_ATTR_NU_METRIC_MEASUR_STAT class. The individual bits are:
 *  <ul>
 *  <li>Calibration: 1 indicates that the compound object value is in calibration mode.
 *  <li>Overrange: 1 indicates that the compound object value is over range.
 *  <li>Underrange: 1 indicates that the compound object value is under range.
 *  <li>Estimated: 1 indicates that the compound object value is an estimated value.
 *  <li>Derived: 1 indicates that the compound object value is a derived value.
 *  <li>Offset time reference: 1 indicates that the compound object value is relative to a previous time stamp 
 *  value that is contained in the refIndex time stamp field.
 *  <li>Observed time difference exceeds limit: 1 indicates that the compound object value procedure time is 
 *  outside a custom limit.
 *  <li>Invalidated: 1 indicates that the compound object value is unreliable due to an undefined or unknown 
 *  anomaly.
 *  </ul>
 * </ul>
 * 
 * If there is no status for the compound entry, it will be set to 0.
 * If there is no unit of measure, the Unk_Unit code will be set to 0.
 */
public class CompoundEntry implements Parcelable
{
    /**
     * Zero, with hasUnits false, when the entry is built without a unit.
     */
    private long unitCode32;   //Unit code for object.  Valid values are in the MDC_PART_UNIT nomenclature part.
    private long subType;  //Sub type code for object. Valid values are in the MDC PART OBJ class or the MDC PART SETTINGS class
    private MderFloat value;    //The numeric value for this entry
    /**
     * Stored as passed; nothing masks it to 16 bits.
     */
    private int status; //16 bit map of the status for the numeric compound entry.  See class doc for the bit meanings
    /**
     * These flags tell a real 0 unit or status apart from "not given". Only the constructors
     * taking that argument set them.
     */
    private boolean hasUnits;
    private boolean hasStatus;
    
    /**
     * Creates an instance with sub-type, value, unit of measure, and status
     * @param value A MderFloat value
     * @param subType32 A 32 bit numeric code with a valid value in the MDC_PART_OBJ class or the MDC_PART_SETTINGS 
     * class. This code represents the observation sub type.
     * @param unitCode32 A 32 bit numeric code with a valid value in the MDC_PART_UNIT class or the MDC_PART_SETTINGS 
     * class. This code represents the unit of measure of the observation sub value.
     * @param status 16 bitmap indicating the overall status of the data. See class documentation.
     * @throws IllegalArgumentException if the value is not set, or the subType is not a valid nomenclature code
     */
    public CompoundEntry(MderFloat value, long subType32, long unitCode32, int status)
    {
        // Rejects a null value and any subtype below 0x10000, that is, any code whose upper 16
        // bits are all zero. Negative codes fail too.
        if(value == null || subType32 < 0x00010000)
            throw new IllegalArgumentException("value is null or the subtype32 is an invalid 32-bit nomenclature code");
        
        this.value = value;
        this.subType = subType32;
        this.unitCode32 = unitCode32;
        this.status = status;
        
        this.hasUnits = true;
        this.hasStatus = true;
    }
    
    /**
     * Creates an instance with sub-type, value, and unit of measure
     * @param value A MderFloat value
     * @param subType32 A 32 bit numeric code with a valid value in the MDC_PART_OBJ class or the MDC_PART_SETTINGS 
     * class. This code represents the observation sub type.
     * @param unitCode32 A 32 bit numeric code with a valid value in the MDC_PART_UNIT class or the MDC_PART_SETTINGS 
     * class. This code represents the unit of measure of the observation sub value.
     * @throws IllegalArgumentException if the value is not set, or the subType is not a valid nomenclature code
     */
    public CompoundEntry(MderFloat value, long subType32, long unitCode32) throws IllegalArgumentException
    {
        // Same check as the four-argument constructor. Status stays 0 and hasStatus stays false.
        if(value == null || subType32 < 0x00010000)
            throw new IllegalArgumentException("value is null or the subtype32 is an invalid 32-bit nomenclature code");
        
        this.value = value;
        this.subType = subType32;
        this.unitCode32 = unitCode32;
        
        this.hasUnits = true;
    }
    
    /**
     * Creates an instance with sub-type and value.  Unit of measure and status will be set to 0
     * @param value A MderFloat value
     * @param subType32 A 32 bit numeric code with a valid value in the MDC_PART_OBJ class or the MDC_PART_SETTINGS 
     * class. This code represents the observation sub type.
     * @throws IllegalArgumentException if the value is not set, or the subType is not a valid nomenclature code
     */
    public CompoundEntry(MderFloat value, long subType32)
    {
        // Same check. Unit and status stay 0, and both flags stay false.
        if(value == null || subType32 < 0x00010000)
            throw new IllegalArgumentException("value is null or the subtype32 is an invalid 32-bit nomenclature code");
        
        this.value = value;
        this.subType = subType32;
    }
    
    /**
     * Creates a deep copy of the compoundentry passed to it
     * @param compoundEntry A compound entry 
     * @throws IllegalArgumentException If the parameter is null
     */
    public CompoundEntry(CompoundEntry compoundEntry) throws IllegalArgumentException
    {
        if(compoundEntry == null)
            throw new IllegalArgumentException("Input CompoundEntry is null");
        
        // A new MderFloat is built so the copy shares no value object with the source. A null
        // value stays null.
        if(compoundEntry.value != null)
            this.value = new MderFloat(compoundEntry.value.getExponent(), compoundEntry.value.getMantissa(), compoundEntry.value.getMderFloatType());
        
        this.subType = compoundEntry.subType;
        this.unitCode32 = compoundEntry.unitCode32;
        this.status = compoundEntry.status;
        this.hasUnits = compoundEntry.hasUnits;
        this.hasStatus = compoundEntry.hasStatus;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; a change to one needs
     * the same change to the other.
     */
    protected CompoundEntry(Parcel in)
    {
        // Uses MderFloat's class loader so the nested Parcelable can be recreated. The result is
        // null if null was written.
        this.value = in.readParcelable(MderFloat.class.getClassLoader());
        this.subType = in.readLong();
        this.unitCode32 = in.readLong();
        this.status = in.readInt();
        // Booleans travel as a single byte, 1 or 0.
        this.hasUnits = in.readByte() != 0;
        this.hasStatus = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(this.value, flags);
        dest.writeLong(this.subType);
        dest.writeLong(this.unitCode32);
        dest.writeInt(this.status);
        dest.writeByte((byte) (this.hasUnits ? 1 : 0));
        dest.writeByte((byte) (this.hasStatus ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }
    
    /**
     * Returns the 16 bit status value for the compound entry.  See class docs for status values
     * @return Status of compound entry
     */
    public int getStatus()
    {
        return this.status;
    }
    
    /**
     * The 32 bit nomenclature code for the object type
     * @return The type of this object
     */
    public long getType()
    {
        return this.subType;
    }
    
    /**
     * The 32 bit nomenclature code for the unit of measure of the value
     * @return The unit code for this compound entry
     */
    public long getUnitCode32()
    {
        return this.unitCode32;
    }

    /**
     * Returns the mder float value of the compound entry
     * @return Value of the compound entry represented by this object
     */
    public MderFloat getValue()
    {
        // Returns the stored instance, not a copy.
        return this.value;
    }
    /**
     * Returns true if the compound entry has a status value set
     * @return True if compound entry has a status value
     */
    public boolean isHasStatus()
    {
        return this.hasStatus;
    }

    /**
     * Returns true if the compound entry has a unit code set
     * @return True if compound entry has a unit code
     */
    public boolean isHasUnits()
    {
        return this.hasUnits;
    }
    
    /**
     * Required by Parcelable to rebuild entries from a Parcel.
     */
    public static final Creator<CompoundEntry> CREATOR = new Creator<CompoundEntry>() {
        @Override
        public CompoundEntry createFromParcel(Parcel in) {
            return new CompoundEntry(in);
        }

        @Override
        public CompoundEntry[] newArray(int size) {
            return new CompoundEntry[size];
        }
    };
}
