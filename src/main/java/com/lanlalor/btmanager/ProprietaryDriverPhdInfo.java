package com.lanlalor.btmanager;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

/**
 * Driver identification when the Bluetooth connection is a proprietary connection.
 */
public class ProprietaryDriverPhdInfo implements Parcelable {
    /**
     * Parcel uses this to rebuild instances through the protected Parcel constructor. newArray
     * only allocates, so every slot starts null.
     */
    public static final Creator<ProprietaryDriverPhdInfo> CREATOR =
            new Creator<ProprietaryDriverPhdInfo>() {
        @Override
        public ProprietaryDriverPhdInfo createFromParcel(Parcel in) { return new ProprietaryDriverPhdInfo(in); }
        @Override
        public ProprietaryDriverPhdInfo[] newArray(int size) { return new ProprietaryDriverPhdInfo[size]; }
    };

    /**
     * Transport codes. setTransportType accepts only the closed range BTLE to SPP, so a new code
     * must fall inside that range or the check must be widened.
     */
    public static final int BTLE = 1;
    public static final int SPP = 2;

    private long mdcSpecializationCode32;
    /**
     * Defaults to BTLE, so an instance built with the no-argument constructor reports BTLE until a
     * valid type is set.
     */
    private int transportType = BTLE;
    private ParcelUuid proprietaryUuid;
    private String nameIdentifier;
    private int manufacturerIdentifier;
    private byte[] manufacturerData;
    private byte[] manufacturerDataMask;
    private String manufacturerDataAsHex;

    /**
     * Reads fields in exactly the order writeToParcel writes them: UUID, specialization code,
     * name, manufacturer id, data, mask, hex string, transport type. Changing one side without the
     * other shifts every later field. The transport type read here is not range checked.
     */
    protected ProprietaryDriverPhdInfo(Parcel in) {
        proprietaryUuid = in.readParcelable(ParcelUuid.class.getClassLoader());
        mdcSpecializationCode32 = in.readLong();
        nameIdentifier = in.readString();
        manufacturerIdentifier = in.readInt();
        manufacturerData = in.createByteArray();
        manufacturerDataMask = in.createByteArray();
        manufacturerDataAsHex = in.readString();
        transportType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(proprietaryUuid, flags);
        dest.writeLong(mdcSpecializationCode32);
        dest.writeString(nameIdentifier);
        dest.writeInt(manufacturerIdentifier);
        dest.writeByteArray(manufacturerData);
        dest.writeByteArray(manufacturerDataMask);
        // The hex string is written as its own field and is not rebuilt from manufacturerData, so
        // after a round trip the two match only if they matched before writing.
        dest.writeString(manufacturerDataAsHex);
        dest.writeInt(transportType);
    }

    /**
     * No file descriptors are written, so there are no special contents to flag.
     */
    @Override
    public int describeContents() { return 0; }

    public ProprietaryDriverPhdInfo() { }

    /**
     * The manufacturer specific data is the value used to identify a proprietary driver. It is a
     * byte array. This would match a scan record's manufacturer specific data.
     * @param manufacturerData The raw manufacturer data that identifies the device. The
     *                         corresponding hex string is set to manufacturerDataAsHex
     */
    public void setManufacturerData(byte[] manufacturerData) {
        // The array is stored by reference. Later changes the caller makes to it show through
        // getManufacturerData but leave manufacturerDataAsHex unchanged.
        this.manufacturerData = manufacturerData;
        this.manufacturerDataAsHex = BtStatics.bytesToHex(manufacturerData, "");
    }

    /**
     * The transport type defines whether the bluetooth connection is via BTLE or SPP.
     * Values outside that range are ignored.
     * @param transportType Can be set to BTLE or SPP
     */
    public void setTransportType(int transportType) {
        // Out of range values such as 0 or 3 keep the previous type instead of failing.
        if (transportType < BTLE  ||  transportType > SPP) {
            return;
        }
        this.transportType = transportType;
    }

    public int getTransportType() { return transportType; }

    /**
     * When a proprietary driver is identified using the manufacturer data, a mask also can be set.
     * This is applied to the manufacturer data.
     * @param manufacturerDataMask A byte array for the mask for the Manufacturer data.
     */
    public void setManufacturerDataMask(byte[] manufacturerDataMask) { this.manufacturerDataMask = manufacturerDataMask; }

    /**
     * Get the data supplied to the driver that is used to identify the proprietary service.
     * @return The data from the registration
     */
    public byte[] getManufacturerData() { return manufacturerData; }

    /**
     * Return the hex representation of the manufacturer data.
     * @return The hex representation of the Manufacturer Data
     */
    public String getManufacturerDataAsHexString() { return manufacturerDataAsHex; }

    /**
     * Get the manufacturer mask
     * @return The mask for the manufacturer data
     */
    public byte[] getManufacturerDataMask() { return manufacturerDataMask; }

    /**
     * Get the Bluetooth Manufacturer Identifier that has been assigned to the vendor by the
     * Bluetooth Special Interest Group.
     * @return The manufacturer id
     */
    public int getManufacturerIdentifier() { return manufacturerIdentifier; }

    /**
     * Get the MDC specialization used for identifying the proprietary driver.
     * @return The mdcSpecializationCode32 from which this driver responds.
     */
    public long getMdcSpecializationCode32() { return mdcSpecializationCode32; }

    /**
     * The name that this driver responds to.
     * @return The name identifier.
     */
    public String getNameIdentifier() { return nameIdentifier; }

    /**
     * Get the UUID to identify the GATT service that supports a proprietary protocol.
     * @return The ParcelUuid for the UUID of a proprietary service.
     */
    public ParcelUuid getProprietaryUuid() { return proprietaryUuid;}

    /**
     * Sets the manufacturer identifier used from the Bluetooth Special Interest Group
     * database of manufacturers.
     * @param manufacturerIdentifier The manufacturer id listed by the Bluetooth Special Interest Group
     */
    public void setManufacturerIdentifier(int manufacturerIdentifier) { this.manufacturerIdentifier = manufacturerIdentifier; }

    /**
     * The specialization may also be used to discern how to handle a proprietary connection.
     * @param mdcSpecializationCode32 The ieee11073 specialization used.
     */
    public void setMdcSpecializationCode32(long mdcSpecializationCode32) { this.mdcSpecializationCode32 = mdcSpecializationCode32; }

    /**
     * The bluetooth name for a proprietary connection.
     * @param nameIdentifier The name identifier
     */
    public void setNameIdentifier(String nameIdentifier) { this.nameIdentifier = nameIdentifier; }

    /**
     * The proprietary UUID used for the service to support the device.
     * @param proprietaryUuid The proprietary UUID
     */
    public void setProprietaryUuid(ParcelUuid proprietaryUuid) { this.proprietaryUuid = proprietaryUuid; }
}
