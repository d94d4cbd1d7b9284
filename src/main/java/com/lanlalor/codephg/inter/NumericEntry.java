package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A numeric value with an optional unit code. hasUnits is true only through the unit-code
 * constructor or a copy of such an entry.
 */
public class NumericEntry implements Parcelable {
    /**
     * This is the numeric object to be stored in this {@code NumericEntry}.
     */
    private MderFloat value;
    /**
     * This is the unit code of the MDER object to be stored in this {@code NumericEntry}.
     */
    private long unitCode32 = 0;
    /**
     * Indication if the unit of the numeric has value.
     */
    private boolean hasUnits = false;

    /**
     * Create a new object
     *
     * @param numericEntry NumericEntry object to copy from
     * @throws IllegalArgumentException thrown if <code>numericEntry</code> is null.
     */
    public NumericEntry(NumericEntry numericEntry) throws IllegalArgumentException {
        if (numericEntry == null) throw new IllegalArgumentException("Input 'numericEntry' is null");
        // Builds a new MderFloat so in-place changes on the copy cannot alter the source. The
        // value stays null if the source has none.
        if (numericEntry.value != null)
            this.value = new MderFloat(
                    numericEntry.value.getExponent(),
                    numericEntry.value.getMantissa(),
                    numericEntry.value.getMderFloatType()
            );
        this.unitCode32 = numericEntry.unitCode32;
        this.hasUnits = numericEntry.hasUnits;
    }

    /**
     * Create a new object based only on numeric.
     *
     * @param value numeric for the object
     * @throws IllegalArgumentException throws exception if <code>value</code> is null.
     */
    public NumericEntry(MderFloat value) {
        if (value == null) throw new IllegalArgumentException("Input 'value' is null");
        // Keeps the caller's object itself, not a copy. The unit code stays 0 and hasUnits stays
        // false.
        this.value = value;
    }

    /**
     * Create a new {@code NumericEntry} object.
     *
     * @param value      numeric to be stored in the object.
     * @param unitCode32 unit code for numeric value.
     * @throws IllegalArgumentException throws exception if <code>value</code> is null.
     */
    public NumericEntry(MderFloat value, long unitCode32) throws IllegalArgumentException {
        if (value == null) throw new IllegalArgumentException("Input 'value' is null");
        this.value = value;
        this.unitCode32 = unitCode32;
        this.hasUnits = true;
    }

    /**
     * Read order must match writeToParcel: value, unit code, then hasUnits as a byte.
     */
    protected NumericEntry(Parcel in) {
        value = in.readParcelable(MderFloat.class.getClassLoader());
        unitCode32 = in.readLong();
        hasUnits = in.readByte() != 0;
    }

    public static final Creator<NumericEntry> CREATOR = new Creator<NumericEntry>() {
        @Override
        public NumericEntry createFromParcel(Parcel in) {
            return new NumericEntry(in);
        }

        @Override
        public NumericEntry[] newArray(int size) {
            return new NumericEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The value is written as a nested parcelable, so MderFloat's own field order applies
        // inside it.
        dest.writeParcelable(value, flags);
        dest.writeLong(unitCode32);
        dest.writeByte((byte) (hasUnits ? 1 : 0));
    }

    /**
     * Get unit code 32-bit value.
     *
     * @return the unitCode32
     */
    public long getUnitCode32() {
        return unitCode32;
    }

    /**
     * Get numeric value.
     *
     * @return the value
     */
    public MderFloat getValue() {
        return value;
    }

    /**
     * Get has unit status.
     *
     * @return the hasUnits
     */
    public boolean isHasUnits() {
        return hasUnits;
    }
}
