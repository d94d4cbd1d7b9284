package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Provides access and management data for a device enum or string
 **/
public class EnumEntry implements Parcelable {

    /**
     * Specifies the 32-bit coded enumeration stored by this instance
     */
    private long codedEnum32;

    /**
     * Specifies the IEEE defined enumeration value held in 16 or 32 bits
     */
    private int bitsEnum;

    /**
     * Specifies that the  IEEE defined enumeration needs full 32 bits
     */
    private boolean isABits32Enum;

    /**
     * Specifies that the IEEE defined enumeration fits in 16 bits
     */
    private boolean isABits16Enum;

    /**
     * Specifies that the entry is a 32-bit IEEE 11073 coded enumeration value
     */
    private boolean isACodedEnum;

    /**
     * Specifies non-coded string (simple vendor specific strings or key value pair strings)
     */
    private String stringEnum;

    /**
     * Specified that the enum is a simple ASCII string
     */
    private boolean isAStringEnum;

    /**
     * Type flags of the enum, if needed
     */
    private int typeFlags;

    /**
     * Indicate whether the enum utilizes flags
     */
    private boolean hasTypeFlags;

    /**
     * Specifies the Capabilities field
     */
    private int supportCapabilities;

    /**
     * Indicate whether the enum has the Capabilities field
     */
    private boolean hasSupportCapabilities;

    /**
     * A constructor in order to create an enum entry that needs full 32 bit to represent
     * an IEEE defined enum
     * @param enumIn specifies the enum value for the entry
     */
    public EnumEntry( long enumIn ){
        // Every field is given a value first, so members unrelated to this kind of entry read as
        // 0, null or false.
        codedEnum32 = 0;
        bitsEnum = 0;
        typeFlags = 0;
        supportCapabilities = 0;
        stringEnum = null;
        isACodedEnum = false;
        isABits32Enum = false;
        isABits16Enum = false;
        isAStringEnum = false;
        hasTypeFlags = false;
        hasSupportCapabilities = false;

        // coded values below 65536 are rejected
        if ( enumIn < 65536L )
            throw new IllegalArgumentException( "Input code is an invalid value" );
        // So 65535 throws and 65536 is stored. No upper bound is checked beyond the range of long.
        codedEnum32 = enumIn;
        isACodedEnum = true;
    }

    /**
     * A constructor in order to create an enum entry for an IEEE enum held in 16 or 32 bits
     * @param enumIn specifies the IEEE enum value for the entry
     * @param ieeeFitsIn32 indicates whether the IEEE enum needs 32 bits
     */
    public EnumEntry( int enumIn, boolean ieeeFitsIn32 ){
        codedEnum32 = 0;
        stringEnum = null;
        typeFlags = 0;
        supportCapabilities = 0;
        isACodedEnum = false;
        isAStringEnum = false;
        hasTypeFlags = false;
        hasSupportCapabilities = false;

        // The value is stored as given; a 16-bit entry is not range-checked against 16 bits.
        bitsEnum = enumIn;
        // Exactly one of the 16-bit and 32-bit flags is true; the coded and string flags stay
        // false.
        isABits32Enum = ieeeFitsIn32;
        isABits16Enum = ! ieeeFitsIn32;
    }

    /**
     * A constructor in order to create an enum entry for an IEEE enum held in 16 or 32 bits
     * with type flags and support capabilities
     * @param enumIn specifies the IEEE enum value for the entry
     * @param ieeeFitsIn32 indicates whether the IEEE enum needs 32 bits
     * @param typeFlags indicates the datatype flags
     * @param supportCapabilities indicates the support capabilities value
     */
    public EnumEntry( int enumIn, boolean ieeeFitsIn32, int typeFlags, int supportCapabilities ){
        codedEnum32 = 0;
        stringEnum = null;
        isACodedEnum = false;
        isAStringEnum = false;

        bitsEnum = enumIn;
        isABits32Enum = ieeeFitsIn32;
        isABits16Enum = ! ieeeFitsIn32;
        this.supportCapabilities = supportCapabilities;
        this.typeFlags = typeFlags;
        // Both "has" flags are true whenever this constructor is used, even when typeFlags or
        // supportCapabilities is 0.
        hasSupportCapabilities = true;
        hasTypeFlags = true;
    }

    /**
     * A constructor in order to create an enum entry when the IEEE enum is a string
     * @param stringIn specifies the string for the entry
     */
    public EnumEntry( String stringIn ){
        codedEnum32 = 0;
        bitsEnum = 0;
        typeFlags = 0;
        supportCapabilities = 0;
        stringEnum = null;
        isACodedEnum = false;
        isABits32Enum = false;
        isABits16Enum = false;
        isAStringEnum = false;
        hasTypeFlags = false;
        hasSupportCapabilities = false;

        // Only null is rejected; an empty string is accepted as a string entry.
        if ( stringIn == null )
            throw new IllegalArgumentException( "Input String is null" );
        stringEnum = stringIn;
        isAStringEnum = true;
    }

    /**
     * A copy constructor in order to create an instance with the same data as the input instance
     * @param enumInEntry specifies the instance to be copied
     * @throws IllegalArgumentException
     */
    public EnumEntry( EnumEntry enumInEntry ) throws IllegalArgumentException {
        codedEnum32 = 0;
        bitsEnum = 0;
        typeFlags = 0;
        supportCapabilities = 0;
        stringEnum = null;
        isACodedEnum = false;
        isABits32Enum = false;
        isABits16Enum = false;
        isAStringEnum = false;
        hasTypeFlags = false;
        hasSupportCapabilities = false;

        if ( enumInEntry == null )
            throw new IllegalArgumentException("Input object is null");
        isACodedEnum = enumInEntry.isACodedEnum;
        isABits32Enum = enumInEntry.isABits32Enum;
        isABits16Enum = enumInEntry.isABits16Enum;
        isAStringEnum = enumInEntry.isAStringEnum;
        hasTypeFlags = enumInEntry.hasTypeFlags;
        hasSupportCapabilities = enumInEntry.hasSupportCapabilities;

        codedEnum32 = enumInEntry.codedEnum32;
        bitsEnum = enumInEntry.bitsEnum;
        typeFlags = enumInEntry.typeFlags;
        supportCapabilities = enumInEntry.supportCapabilities;
        // Strings are immutable, so sharing the reference does not let either entry change the
        // other.
        stringEnum = enumInEntry.stringEnum;
    }

    protected EnumEntry(Parcel in) {
        codedEnum32 = 0;
        bitsEnum = 0;
        typeFlags = 0;
        supportCapabilities = 0;
        stringEnum = null;
        isACodedEnum = false;
        isABits32Enum = false;
        isABits16Enum = false;
        isAStringEnum = false;
        hasTypeFlags = false;
        hasSupportCapabilities = false;

        // Fields are read in exactly the order writeToParcel writes them: six flag bytes, one
        // long, three ints, then the string. Changing one side without the other misreads every
        // later field.
        isACodedEnum = in.readByte() != 0;
        isABits32Enum = in.readByte() != 0;
        isABits16Enum = in.readByte() != 0;
        isAStringEnum = in.readByte() != 0;
        hasTypeFlags = in.readByte() != 0;
        hasSupportCapabilities = in.readByte() != 0;

        codedEnum32 = in.readLong();
        bitsEnum = in.readInt();
        typeFlags = in.readInt();
        supportCapabilities = in.readInt();
        stringEnum = in.readString();
    }

    public static final Creator<EnumEntry> CREATOR = new Creator<EnumEntry>() {
        @Override
        public EnumEntry createFromParcel(Parcel in) {
            return new EnumEntry(in);
        }

        @Override
        public EnumEntry[] newArray(int size) {
            return new EnumEntry[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0. The reader treats any non-zero byte as
        // true.
        dest.writeByte( (byte) (isACodedEnum ? 1 : 0) );
        dest.writeByte( (byte) (isABits32Enum ? 1 : 0) );
        dest.writeByte( (byte) (isABits16Enum ? 1 : 0) );
        dest.writeByte( (byte) (isAStringEnum ? 1 : 0) );
        dest.writeByte( (byte) (hasTypeFlags ? 1 : 0) );
        dest.writeByte( (byte) (hasSupportCapabilities ? 1 : 0) );
        dest.writeLong( codedEnum32 );
        dest.writeInt( bitsEnum );
        dest.writeInt( typeFlags );
        dest.writeInt( supportCapabilities );
        // A null string is written as null and read back as null, so non-string entries keep a
        // null string after unparceling.
        dest.writeString( stringEnum );
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Get the entry for an enum value held in 16 or 32 bits
     * @return bits coded value
     */
    public int getBitsEnum() {
        return bitsEnum;
    }

    /**
     * Get the coded 32-bit IEEE enumeration
     * @return 32-bit coded value
     */
    public long getCodedEnum() {
        return codedEnum32;
    }

    /**
     * Gets the non-coded String value
     * @return a simple ASCII String
     */
    public String getStringEnum() {
        return stringEnum;
    }

    /**
     * Gets the current support capabilities value
     * @return the support capabilities value
     */
    public int getSupportCapabilities() {
        return supportCapabilities;
    }

    /**
     * Gets the type flags for this enum, if needed
     * @return type flag value
     */
    public int getTypeFlags() {
        return typeFlags;
    }

    /**
     * Indicates whether the IEEE enum fits in 16 bits
     * @return true if the IEEE enum fits in 16 bits
     */
    public boolean isBits16Enum() {
        return isABits16Enum;
    }

    /**
     * Indicates whether the IEEE enum needs 32 bits
     * @return true if the IEEE enum needs full 32 bits
     */
    public boolean isBits32Enum() {
        return isABits32Enum;
    }

    /**
     * Indicates whether the enum is for a coded IEEE value
     * @return true if the enum is from the IEEE numbers
     */
    public boolean isCodedEnum() {
        return isACodedEnum;
    }

    /**
     * Indicate whether the enum entry has the supports capabilities field
     * @return true if the support capabilities field is enabled
     */
    public boolean isHasSupportCapabilities() {
        return hasSupportCapabilities;
    }

    /**
     * Indicates whether the enum entry uses type flags
     * @return true if the flags are needed
     */
    public boolean isHasTypeFlags() {
        return hasTypeFlags;
    }

    /**
     * Indicates whether the enum is a non-coded ASCII string
     * @return true if the enum is a non-coded string
     */
    public boolean isStringEnum() {
        return isAStringEnum;
    }
}
