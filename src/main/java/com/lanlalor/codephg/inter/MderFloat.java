package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds value = mantissa * 10^exponent for one of three MDER widths. Special values keep exponent
 * 0 and put the type's reserved code in the mantissa, so one field checks for them.
 */
public class MderFloat implements Parcelable {
    private static final String zeroes = "0000000000000000";
    /**
     * MDER SFloat defined NaN value (Not a Number).
     */
    public static final MderFloat SFLOAT_NAN = new MderFloat(0, 2047, MderFloatType.SFLOAT);
    /**
     * MDER SFloat defined NRes value.
     */
    public static final MderFloat SFLOAT_NRES = new MderFloat(0, 2048, MderFloatType.SFLOAT);
    /**
     * MDER SFloat defined INF value (Infinity)
     */
    public static final MderFloat SFLOAT_INF = new MderFloat(0, 2046, MderFloatType.SFLOAT);
    /**
     * MDER SFloat defined Negative Infinity value
     */
    public static final MderFloat SFLOAT_NINF = new MderFloat(0, 2050, MderFloatType.SFLOAT);
    /**
     * Reserved code, sitting between NRes and negative infinity, that getSpecialValue maps to
     * Special.Reserved.
     */
    public static final MderFloat SFLOAT_RSVD = new MderFloat(0, 2049, MderFloatType.SFLOAT);

    /**
     * MDER Float defined NaN value (Not a Number).
     */
    public static final MderFloat FLOAT_NAN = new MderFloat(0, 8388607, MderFloatType.FLOAT);
    /**
     * MDER Float defined NRes value.
     */
    public static final MderFloat FLOAT_NRES = new MderFloat(0, 8388608, MderFloatType.FLOAT);
    /**
     * MDER Float defined INF value (Infinity)
     */
    public static final MderFloat FLOAT_INF = new MderFloat(0, 8388606, MderFloatType.FLOAT);
    /**
     * MDER Float defined Negative Infinity value
     */
    public static final MderFloat FLOAT_NINF = new MderFloat(0, 8388610, MderFloatType.FLOAT);
    public static final MderFloat FLOAT_RSVD = new MderFloat(0, 8388609, MderFloatType.FLOAT);


    /**
     * MDER DFloat defined NRes value.
     */
    public static final MderFloat DFLOAT_NRES = new MderFloat(0, 36028797018963968L, MderFloatType.DFLOAT);
    /**
     * MDER DFloat defined INF value (Infinity)
     */
    public static final MderFloat DFLOAT_INF = new MderFloat(0, 36028797018963966L, MderFloatType.DFLOAT);
    /**
     * MDER DFloat defined Negative Infinity value
     */
    public static final MderFloat DFLOAT_NINF = new MderFloat(0, 36028797018963970L, MderFloatType.DFLOAT);
    /**
     * MDER DFloat defined NaN value (Not a Number).
     */
    public static final MderFloat DFLOAT_NAN = new MderFloat(0, 36028797018963967L, MderFloatType.DFLOAT);
    public static final MderFloat DFLOAT_RSVD = new MderFloat(0, 36028797018963969L, MderFloatType.DFLOAT);


    /**
     * Types of {@link MderFloat}
     */
    public enum MderFloatType {
        DFLOAT,
        FLOAT,
        SFLOAT
    }

    public enum Special {
        NAN, //Not A Number.
        NRes, //Not at this Resolution.
        PINF, // Positive Infinity
        NINF, // Negative Infinity
        Reserved
    }

    // value = mantissa * 10^exponent
    private long mantissa = 0;
    private int exponent = 0;
    private MderFloatType floatType;

    /**
     * Argument order is exponent, then mantissa. No range check against the type's bit width is
     * made.
     */
    public MderFloat(int exponent, long mantissa, MderFloatType fType) {
        this.mantissa = mantissa;
        this.exponent = exponent;
        this.floatType = fType;
    }

    /**
     * Create a new object from a decimal string.
     *
     * @param value     decimal number as text
     * @param floatType type of resulting object
     * @throws IllegalArgumentException thrown if <code>value</code> is null, empty or not a number.
     */
    public MderFloat(String value, MderFloatType floatType) throws IllegalArgumentException {

        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Input value was null or empty");
        }

        // parseDouble only checks the format; its result is discarded.
        try {
            Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Bad number format, message: " + ex.getMessage());
        }

        // Digits with the point removed form the mantissa, and the digits after the point give a
        // negative exponent. "12.34" gives mantissa 1234 and exponent 2 - 5 + 1 = -2. Text that is
        // a valid double but not a long once the point is gone, such as "1e5", makes
        // Long.parseLong throw NumberFormatException, which is itself an IllegalArgumentException.
        this.mantissa = Long.parseLong(value.replace(".", ""));
        this.exponent = value.contains(".") ? value.indexOf(".") - value.length() + 1 : 0;

        this.floatType = floatType;
    }

    /**
     * Create a new object from a value.
     *
     * @param value     as bit value
     * @param floatType type of resulting object
     */
    public MderFloat(long value, MderFloatType floatType) {
        // The reserved codes are matched against the whole raw value. The private check fills the
        // fields itself when it matches.
        if (isSpecialValue(value, floatType)) {
            // No handling
        } else if (floatType == MderFloatType.SFLOAT) {
            // SFLOAT is 16 bits: a 4-bit exponent above a 12-bit mantissa, both two's complement.
            // 0xF07D gives mantissa 125 and exponent 15 - 16 = -1, which is 12.5.
            long mant = value & 0x00000FFF;// Convert the mantissa from the lowest 12 bits with a mask
            int exp = (int) (value >> 12) & 0x000F;  // Convert the exponent from the high 4 bits using some shifting
            // if the sign bits are set, convert from two's complement
            if ((value & 0x0800) != 0) { // test the mantissa sign bit
                // Subtracting 2^12 turns the 12-bit field into its negative value.
                mant = mant - 4096L;
            }
            if ((value & 0x8000) != 0) { // test the exponent sign bit
                exp = exp - 16;
            }
            this.mantissa = mant;
            this.exponent = exp;
            this.floatType = floatType;
        } else if (floatType == MderFloatType.FLOAT) {
            // FLOAT is 32 bits: an 8-bit exponent above a 24-bit mantissa. 0xFF00007B gives
            // mantissa 123 and exponent -1, which is 12.3.
            long mant = value & 0x00FFFFFF;// Convert the mantissa from the lowest 24 bits with a mask
            int exp = (int) (value >> 24) & 0x00FF;  // Convert the exponent from the high 8 bits using some shifting
            // if the sign bits are set, convert from two's complement
            if ((value & 0x800000) != 0) { // test the mantissa sign bit
                // Subtracting 2^24 turns the 24-bit field into its negative value.
                mant = mant - 16777216L;
            }
            if ((value & 0x80000000L) != 0) { // test the exponent sign bit
                exp = exp - 256;
            }
            this.mantissa = mant;
            this.exponent = exp;
            this.floatType = floatType;
        } else if (floatType == MderFloatType.DFLOAT) {
            // DFLOAT is 64 bits: an 8-bit exponent above a 56-bit mantissa. The 0xFF mask drops
            // the sign bits left by the arithmetic shift.
            long mant = value & 0x00FFFFFFFFFFFFFFL;// Convert the mantissa from the lowest 56 bits with a mask
            int exp = (int) (value >> 56) & 0x00FF;  // Convert the exponent from the high 8 bits using some shifting
            // if the sign bits are set, convert from two's complement
            if ((value & 0x0080000000000000L) != 0) { // test the mantissa sign bit
                // Subtracting 2^56 turns the 56-bit field into its negative value.
                mant = mant - 72057594037927936L;
            }
            if ((value & 0x8000000000000000L) != 0) { // test the exponent sign bit
                exp = exp - 256;
            }

            this.mantissa = mant;
            this.exponent = exp;
            this.floatType = floatType;
        }
    }

    /**
     * Read order must match writeToParcel. The type travels as its ordinal, so reordering
     * MderFloatType breaks values already written to parcels.
     */
    protected MderFloat(Parcel in) {
        mantissa = in.readLong();
        exponent = in.readInt();
        floatType = MderFloatType.values()[in.readInt()];
    }

    public static final Creator<MderFloat> CREATOR = new Creator<MderFloat>() {
        @Override
        public MderFloat createFromParcel(Parcel in) {
            return new MderFloat(in);
        }

        @Override
        public MderFloat[] newArray(int size) {
            return new MderFloat[size];
        }
    };

    /**
     * Only exponent 0 can be special. invalidIndex results 0 to 4 are PINF, NAN, NRes, Reserved
     * and NINF. An SFLOAT with mantissa 2046 and exponent 0 therefore counts as positive infinity.
     */
    public boolean isSpecialValue() {

        String nFlagStatus = "NUM";
        if (this.exponent == 0) {
            String flag = "NUM";
            if (invalidIndex() == 0L) {
                flag = "PINF";
            } else if (invalidIndex() == 1L) {
                flag = "NAN";
            } else if (invalidIndex() == 2L || invalidIndex() == 3L) {
                flag = "OTH";
            } else if (invalidIndex() == 4L) {
                flag = "NINF";
            }
            nFlagStatus = flag;
        }

        return !nFlagStatus.equals("NUM");
    }

    /**
     * Besides testing, a match sets all three fields, which is how the public constructor fills a
     * special value.
     */
    private boolean isSpecialValue(long value, MderFloatType _floatType) {

        String nFlagStatus = "NUM";
        if (_floatType == MderFloatType.SFLOAT) {
            if (value == 2047L) {
                nFlagStatus = "NAN";
            } else if (value == 2048L) {
                nFlagStatus = "NRES";
            } else if (value == 2046L) {
                nFlagStatus = "PINF";
            } else if (value == 2050L) {
                nFlagStatus = "NINF";
            } else if (value == 2049L) {
                nFlagStatus = "RESV";
            }
            if (nFlagStatus != "NUM") {
                this.floatType = _floatType;
                this.exponent = 0;
                this.mantissa = value;
                return true;
            }
        } else if (_floatType == MderFloatType.FLOAT) {
            if (value == 8388607L) {
                nFlagStatus = "NAN";
            } else if (value == 8388608L) {
                nFlagStatus = "NRES";
            } else if (value == 8388606L) {
                nFlagStatus = "PINF";
            } else if (value == 8388610L) {
                nFlagStatus = "NINF";
            } else if (value == 8388609L) {
                nFlagStatus = "RESV";
            }
            if (nFlagStatus != "NUM") {
                this.floatType = _floatType;
                this.exponent = 0;
                this.mantissa = value;
                return true;
            }
        } else {
            if (value == 36028797018963967L) {
                nFlagStatus = "NAN";
            } else if (value == 36028797018963968L) {
                nFlagStatus = "NRES";
            } else if (value == 36028797018963966L) {
                nFlagStatus = "PINF";
            } else if (value == 36028797018963970L) {
                nFlagStatus = "NINF";
            } else if (value == 36028797018963969L) {
                nFlagStatus = "RESV";
            }
            if (nFlagStatus != "NUM") {
                this.floatType = _floatType;
                this.exponent = 0;
                this.mantissa = value;
                return true;
            }
        }
        return false;
    }

    /**
     * Special values map to Java infinities or NaN, and everything else to mantissa * 10^exponent.
     * Mantissa 125 with exponent -1 gives 12.5, subject to double rounding.
     */
    public static double asDouble(MderFloat mderFloat) {
        //Handle special values
        if (mderFloat.getSpecialValue() != null) {
            switch (mderFloat.getSpecialValue()) {
                case PINF:
                    return Double.POSITIVE_INFINITY;
                case NINF:
                    return Double.NEGATIVE_INFINITY;
                case NAN:
                case NRes:
                case Reserved:
                    return Double.NaN;
            }
        }
        return (double) mderFloat.getMantissa() * Math.pow(10, mderFloat.getExponent());
    }

    /**
     * Matches by equals, so type, mantissa and exponent must all agree with a constant. Returns
     * null for ordinary numbers.
     */
    public Special getSpecialValue() {
        if (this.equals(FLOAT_NAN) || this.equals(SFLOAT_NAN) || this.equals(DFLOAT_NAN))
            return Special.NAN;
        if (this.equals(FLOAT_NRES) || this.equals(SFLOAT_NRES) || this.equals(DFLOAT_NRES))
            return Special.NRes;
        if (this.equals(FLOAT_INF) || this.equals(SFLOAT_INF) || this.equals(DFLOAT_INF))
            return Special.PINF;
        if (this.equals(FLOAT_NINF) || this.equals(SFLOAT_NINF) || this.equals(DFLOAT_NINF))
            return Special.NINF;
        if (this.equals(FLOAT_RSVD) || this.equals(SFLOAT_RSVD) || this.equals(DFLOAT_RSVD))
            return Special.Reserved;
        return null;
    }

    /**
     * Compares raw fields, not numeric value. Mantissa 10 with exponent -1 is not equal to
     * mantissa 1 with exponent 0.
     */
    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof MderFloat)) {
            return false;
        }

        MderFloat mObj = (MderFloat) obj;
        return mObj.floatType == this.floatType &&
                mObj.mantissa == this.mantissa &&
                mObj.exponent == this.exponent;
    }

    @Override
    public int hashCode() {
        int result = floatType != null ? floatType.hashCode() : 0;
        result = 31 * result + (int) (mantissa ^ (mantissa >>> 32));
        result = 31 * result + exponent;
        return result;
    }

    /**
     * Return the pcd01 format string representation of this {@code MderFloat}.
     *
     * @return the pcd01 string representing this {@code MderFloat}.
     */
    public final String toPcd01String() {

        // Mantissa -1234 with exponent -2 gives "-12.34". Mantissa 12 with exponent 3 gives
        // "12000". Reserved codes give the flag names, with NRes and Reserved both as "OTH".
        int _exponent = getExponent();
        long _mantissa = getMantissa();

        if (_exponent == 0) {
            if (invalidIndex() == 0L) {
                return "PINF";
            } else if (invalidIndex() == 1L) {
                return "NAN";
            } else if (invalidIndex() == 2L) {
                return "OTH";
            } else if (invalidIndex() == 3L) {
                return "OTH";
            } else if (invalidIndex() == 4L) {
                return "NINF";
            }
        }

        StringBuilder numBuilder = new StringBuilder();
        boolean isNeg = _mantissa < 0;
        numBuilder.append(isNeg ? -_mantissa : _mantissa);

        if (_exponent < 0) {
            // Pads with leading zeros so at least one digit stands before the point. Mantissa 5
            // with exponent -3 becomes "0005", then "0.005".
            int max = -_exponent + 1;
            int digCnt = numBuilder.toString().length();
            while (digCnt < max) {
                numBuilder.insert(0, "0");
                --max;
            }
            int pointIdx = numBuilder.toString().length() + _exponent;
            numBuilder.insert(pointIdx, ".");
        } else {
            // Exponents above 16 exceed the zero string, so whole copies of it are appended first.
            int rest = _exponent;
            while (rest > zeroes.length()) {
                numBuilder.append(zeroes);
                rest -= zeroes.length();
            }
            numBuilder.append(zeroes, 0, rest);
        }

        if (isNeg) {
            numBuilder.insert(0, "-");
        }

        return numBuilder.toString();
    }

    /*
     * the following method is being used to evaluate the float fields to determine
     * if value is numeric or is NaN , +/- INFINITY or Reserved
     */
    private long invalidIndex() {
        // Masks the mantissa to the type's field width and subtracts the positive-infinity code.
        // Only results 0 to 4 mark a reserved code; any other result, negative ones included, is
        // an ordinary number.
        long x = 0;
        long infNInfBit = 0;

        if (floatType == MderFloatType.SFLOAT) {
            x = mantissa & 0x0FFF;
            infNInfBit = 2046L;
        } else if (floatType == MderFloatType.FLOAT) {
            x = mantissa & 0x00FFFFFF;
            infNInfBit = 8388606L;
        } else {
            x = mantissa & 0x00FFFFFFFFFFFFFFL;
            infNInfBit = 36028797018963966L;
        }

        return x - infNInfBit;
    }

    /**
     * Returns null if either operand is null or special, or if the types differ.
     */
    public static MderFloat addMderFloats(MderFloat mderFloat1, MderFloat mderFloat2) {
        if (mderFloat1 == null || mderFloat1.isSpecialValue()
                || mderFloat2 == null || mderFloat2.isSpecialValue()
                || mderFloat1.getMderFloatType() != mderFloat2.getMderFloatType()) {
            return null;
        }

        return doComputation(mderFloat1, mderFloat2, false);
    }

    public static MderFloat subtractMderFloats(MderFloat mderFloat1, MderFloat mderFloat2) {
        if (mderFloat1 == null || mderFloat1.isSpecialValue()
                || mderFloat2 == null || mderFloat2.isSpecialValue()
                || mderFloat1.getMderFloatType() != mderFloat2.getMderFloatType()) {
            return null;
        }

        return doComputation(mderFloat1, mderFloat2, true);
    }

    /**
     * Aligns both operands to the smaller exponent by scaling the other mantissa by 10 per step.
     * 1.5 (15, -1) + 2 (2, 0) scales 2 to 20 and gives 35 with exponent -1, which is 3.5. The
     * result is neither normalised nor checked against the type's width.
     */
    private static MderFloat doComputation(MderFloat mderFloat1, MderFloat mderFloat2, boolean isSubtract) {

        long resMant;
        int resExp;
        long mant1 = mderFloat1.getMantissa();
        long mant2 = isSubtract ? -mderFloat2.getMantissa() :
                mderFloat2.getMantissa();

        int expDiff = mderFloat1.getExponent() - mderFloat2.getExponent();

        if (expDiff == 0) {
            resMant = mant1 + mant2;
            resExp = mderFloat1.getExponent();
        } else if (expDiff > 0) {
            while (expDiff > 0) {
                mant1 *= 10;
                --expDiff;
            }
            resMant = mant1 + mant2;
            resExp = mderFloat2.getExponent();
        } else {
            while (expDiff < 0) {
                mant2 *= 10;
                ++expDiff;
            }
            resMant = mant1 + mant2;
            resExp = mderFloat1.getExponent();
        }

        return new MderFloat(resExp, resMant, mderFloat1.getMderFloatType());
    }

    /**
     * Add to the exponent
     *
     * @param toAdd exponent to add.
     * @return same object with the change
     */
    public MderFloat addToExponent(int toAdd) {
        // Changes this object in place and returns it. On one of the shared static constants it
        // changes that constant for every user.
        this.exponent += toAdd;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mantissa);
        dest.writeInt(exponent);
        dest.writeInt(floatType.ordinal());
    }

    /**
     * Get the exponent.
     *
     * @return the exponent
     */
    public int getExponent() {
        return exponent;
    }

    /**
     * Get the mantissa
     *
     * @return the mantissa
     */
    public long getMantissa() {
        return mantissa;
    }

    /**
     * Get th type of the MderFloat object
     *
     * @return the type
     */
    public MderFloatType getMderFloatType() {
        return floatType;
    }

    /**
     * Multiply the mantissa to the input factor.
     *
     * @param factor amount to multiply by.
     */
    public void multiplyMantissa(int factor) {
        // Changes this object in place; the int factor is widened to long.
        mantissa *= factor;
    }

}
