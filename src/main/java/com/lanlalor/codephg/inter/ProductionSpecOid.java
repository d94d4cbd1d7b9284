package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Storage class for a production specification OID along with its index into the FHIR structure
 */

public class ProductionSpecOid implements Parcelable
{
    /**
     * The type of OID code
     */
    public enum ProdSpecIndex
    {
        /**
         * The ordinal is what goes into a parcel, so new constants belong at the end.
         */
        PROD_SPEC_UNSPECIFIED_OID,
        PROD_SPEC_SERIAL_OID,
        PROD_SPEC_PART_OID,
        PROD_SPEC_HW_OID,
        PROD_SPEC_SW_OID,
        PROD_SPEC_FW_OID,
        PROD_SPEC_PROTOCOL_REV_OID,
        PROD_SPEC_GMDN_OID
    }

    private int oidValue;                           //!< integer containing data
    private ProdSpecIndex oidIndex;                 //!< enum defining how the data is to be interpreted

    /**
     * Sets the OID type
     * @param oidIndex The OID type
     * @return The class instance
     */
    public ProductionSpecOid setOidIndex(ProductionSpecOid.ProdSpecIndex oidIndex)
    {
        this.oidIndex = oidIndex;
        return this;
    }

    /**
     * Sets the OID value
     * @param oidValue The OID value
     * @return The class instance
     */
    public ProductionSpecOid setOidValue(int oidValue)
    {
        this.oidValue = oidValue;
        return this;
    }

    /**
     * Returns the OID code index enum
     * @return The OID index enum
     */
    public ProdSpecIndex getOidIndex()
    {
        return oidIndex;
    }

    /**
     * Returns the OID value
     * @return The OID value
     */
    public int getOidValue()
    {
        return oidValue;
    }

    /**
     * Reads in the order writeToParcel writes. An index outside the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    protected ProductionSpecOid(Parcel in)
    {
        oidValue = in.readInt();
        oidIndex = ProdSpecIndex.values()[in.readInt()];
    }

    public static final Creator<ProductionSpecOid> CREATOR = new Creator<ProductionSpecOid>()
    {
        @Override
        public ProductionSpecOid createFromParcel(Parcel in)
        {
            return new ProductionSpecOid(in);
        }

        @Override
        public ProductionSpecOid[] newArray(int size)
        {
            return new ProductionSpecOid[size];
        }
    };

    /**
     * oidIndex starts null and must be set before writeToParcel, which calls ordinal() on it.
     */
    public ProductionSpecOid() {}

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(oidValue);
        dest.writeInt(oidIndex.ordinal());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
