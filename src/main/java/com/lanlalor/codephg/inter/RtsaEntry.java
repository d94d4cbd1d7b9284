/*
 * Holds one real-time sample array with its scale factor, offset, sample period and optional unit
 * code. The public constructors reject null or empty parts and non-positive periods before storing
 * anything. A copy constructor makes an independent copy, and the Parcelable methods let entries
 * pass between Android components.
 */
package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RtsaEntry implements Parcelable
{
    private MderFloat scaleFactor = null;
    private MderFloat offset;
    private long samplePeriod;
    private List<Integer> rtsa;
    private long unitCode = 0;
    private boolean hasUnits = false;


    /**
     * Without units, unitCode stays 0 and hasUnits stays false. The sample list is stored as
     * passed, not copied.
     */
    public RtsaEntry(MderFloat scaleFactor, MderFloat offset, long samplePeriod, List<Integer> rtsa) throws IllegalArgumentException
    {
        if ((scaleFactor == null) || (offset == null) || (rtsa == null) || rtsa.isEmpty() || (samplePeriod <= 0))
        {
            throw new IllegalArgumentException("One of the needed input parameters is null, empty, or samplePeriod  <= 0");
        }
        this.scaleFactor = scaleFactor;
        this.offset = offset;
        // The period is scaled by 125 on the way in, so 8 is stored and returned by
        // getSamplePeriod as 1000.
        this.samplePeriod = samplePeriod * 125L;
        this.rtsa = rtsa;
    }

    public RtsaEntry(MderFloat scaleFactor, MderFloat offset, long samplePeriod, List<Integer> rtsa, long unitCode32) throws IllegalArgumentException
    {
        // Any unit code up to and including 0x40000 is refused, in addition to the other
        // constructor's checks.
        if ((scaleFactor == null) || (offset == null) || (rtsa == null) || rtsa.isEmpty() || (samplePeriod <= 0) || (unitCode32 <= 0x40000))
        {
            throw new IllegalArgumentException("\"One of the input parameters is null, empty, or samplePeriod <= 0 or units < 0x40000");
        }
        this.scaleFactor = scaleFactor;
        this.offset = offset;
        this.samplePeriod = samplePeriod * 125L;
        this.rtsa = rtsa;
        this.unitCode = unitCode32;
        this.hasUnits = true;
    }

    /**
     * With a null source every field keeps its default. Otherwise both MderFloat values are
     * rebuilt and the samples are copied into a new list, so later changes to the source do not
     * reach the copy. The period is copied already scaled.
     */
    public RtsaEntry(RtsaEntry sourceRtsa)
    {
        if (sourceRtsa != null)
        {
            this.scaleFactor = new MderFloat(sourceRtsa.scaleFactor.getExponent(), sourceRtsa.scaleFactor.getMantissa(), sourceRtsa.scaleFactor.getMderFloatType());
            this.offset = new MderFloat(sourceRtsa.offset.getExponent(), sourceRtsa.offset.getMantissa(), sourceRtsa.offset.getMderFloatType());
            this.samplePeriod = sourceRtsa.samplePeriod;
            this.rtsa = new ArrayList<>();
            this.rtsa.addAll(sourceRtsa.rtsa);
            this.unitCode = sourceRtsa.unitCode;
            this.hasUnits = sourceRtsa.hasUnits;
        }
    }

    /**
     * @return the offset
     */
    public MderFloat getOffset()
    {
        return offset;
    }

    /**
     * @return the rtsa
     */
    public List<Integer> getRtsa()
    {
        // Returns the stored list itself, so a caller's changes show in this entry.
        return rtsa;
    }

    /**
     * @return the samplePeriod
     */
    public long getSamplePeriod()
    {
        return samplePeriod;
    }

    /**
     * @return the scaleFactor
     */
    public MderFloat getScaleFactor()
    {
        return scaleFactor;
    }

    public long getUnitCode()
    {
        return unitCode;
    }

    public boolean isHasUnits()
    {
        return hasUnits;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so the two must change together.
     */
    protected RtsaEntry(Parcel in)
    {
        scaleFactor = in.readParcelable(MderFloat.class.getClassLoader());
        offset = in.readParcelable(MderFloat.class.getClassLoader());
        samplePeriod = in.readLong();
        unitCode = in.readLong();
        hasUnits = in.readByte() != 0;
    }

    public static final Creator<RtsaEntry> CREATOR = new Creator<RtsaEntry>()
    {
        @Override
        public RtsaEntry createFromParcel(Parcel in)
        {
            return new RtsaEntry(in);
        }

        @Override
        public RtsaEntry[] newArray(int size)
        {
            return new RtsaEntry[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(scaleFactor, flags);
        dest.writeParcelable(offset, flags);
        dest.writeLong(samplePeriod);
        dest.writeLong(unitCode);
        dest.writeByte((byte) (hasUnits ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
