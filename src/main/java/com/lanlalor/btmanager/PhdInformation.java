package com.lanlalor.btmanager;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.lanlalor.codephg.inter.SpecializationStruct;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Parcelable description of one health device. Setters return this so calls can be chained, and
 * the string setters store "" instead of null, so the string fields start as "" and stay non-null
 * when filled through setters.
 */
public final class PhdInformation implements Parcelable{
    public enum Transport{
        UNKNOWN,    ///< The transport is unknown
        HDP,        ///< Bluetooth Health Device Profile
        SPP,        ///< Bluetooth SPP profile
        BTLE,       ///< Bluetooth Low Energy interface
        USB,        ///< USB interface
        TCP         ///< Connection through a TCP-IP stack
    }

    public enum Pairable{
        UNKNOWN,
        UNPAIRABLE,
        PAIRABLE
    };

    public static final Parcelable.Creator<PhdInformation> CREATOR = new Parcelable.Creator<PhdInformation>() {
        @Override
        public PhdInformation createFromParcel(Parcel source) {
            return new PhdInformation(source);
        }

        @Override
        public PhdInformation[] newArray(int size) {
            return new PhdInformation[size];
        }
    };

    private BluetoothDevice bluetoothDevice;
    private String address = "";
    private String name = "";
    private Transport transport = Transport.UNKNOWN;
    private String serialNumber = "";
    private String hwRevision = "";
    private String swRevision = "";
    private String fwRevision = "";
    private String manufacturer = "";
    private String modelNumber = "";
    private String systemId = "";
    private ArrayList<SpecializationStruct> specializations = new ArrayList<>();
    private ArrayList<UUID> services = new ArrayList<>();
    private ArrayList<ParcelUuid> parcelUuids = new ArrayList<>();
    private long lastConnected = 0;
    private boolean pairedState = false;
    private Pairable pairable = Pairable.UNKNOWN;
    private byte [] adData = null;

    public PhdInformation()
    {
    }

    /**
     * Copy constructor. Strings, list elements and the BluetoothDevice are shared with src; only
     * the lists themselves and adData are new.
     */
    public PhdInformation(PhdInformation src)
    {
        address = src.address;
        name = src.name;
        transport = src.transport;
        serialNumber = src.serialNumber;
        hwRevision = src.hwRevision;
        swRevision = src.swRevision;
        fwRevision = src.fwRevision;
        manufacturer = src.manufacturer;
        modelNumber = src.modelNumber;
        systemId = src.systemId;
        // Shallow copy: the same SpecializationStruct objects end up in both lists.
        specializations.addAll(src.specializations);
        services.addAll(src.services);
        parcelUuids.addAll(src.parcelUuids);
        lastConnected = src.lastConnected;
        pairedState = src.pairedState;
        pairable = src.pairable;
        // adData gets its own array so later writes to either copy do not affect the other.
        if(null != src.adData)
        {
            adData = new byte[src.adData.length];
            System.arraycopy(src.adData,0,adData,0,adData.length);
        }else {
            adData = null;
        }
        bluetoothDevice = src.bluetoothDevice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Specializations and
     * services are not in the parcel: after unparceling, specializations is empty and services is
     * rebuilt from parcelUuids on the first getServices call.
     */
    protected PhdInformation(Parcel in) {
        address = in.readString();
        name = in.readString();
        serialNumber = in.readString();
        hwRevision = in.readString();
        swRevision = in.readString();
        fwRevision = in.readString();
        manufacturer = in.readString();
        modelNumber = in.readString();
        systemId = in.readString();
        parcelUuids = in.createTypedArrayList(ParcelUuid.CREATOR);
        lastConnected = in.readLong();
        pairedState = in.readByte() != 0;
        adData = in.createByteArray();
        bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // Enums travel as ordinals, so reordering or inserting constants in Pairable or Transport
        // changes what a stored value means. An out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        pairable = Pairable.values()[in.readInt()];
        transport = Transport.values()[in.readInt()];
    }

    /**
     * Any field added here must also be read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(address);
        parcel.writeString(name);
        parcel.writeString(serialNumber);
        parcel.writeString(hwRevision);
        parcel.writeString(swRevision);
        parcel.writeString(fwRevision);
        parcel.writeString(manufacturer);
        parcel.writeString(modelNumber);
        parcel.writeString(systemId);
        // UUID is not Parcelable, so the ParcelUuid copy of each service is written instead of the
        // services list.
        parcel.writeTypedList(parcelUuids);
        parcel.writeLong(lastConnected);
        // The boolean goes out as one byte, 1 or 0, and is read back as "not 0".
        parcel.writeByte(pairedState ? (byte)1:(byte)0);
        parcel.writeByteArray(adData);
        parcel.writeParcelable(bluetoothDevice,i);
        parcel.writeInt(pairable.ordinal());
        parcel.writeInt(transport.ordinal());
    }

    /**
     * Get data advertisement from device
     * @return Array with advertisement data
     */
    public byte[] getAdData() {
        // Returns the stored array itself, so changes made by the caller change this object.
        return adData;
    }

    /**Get device's address
     * @return The device's address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Get bluetooth device object
     * @return The bluetooth device object
     */
    public android.bluetooth.BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Get device's firmware revision as a string
     * @return The device's firmware revision as a string
     */
    public String getFwRevision() {
        return fwRevision;
    }

    /**
     * Get device's hardware revision as a string
     * @return The device's hardware revision as a string
     */
    public String getHwRevision() {
        return hwRevision;
    }

    /**
     * Get information if device is able to be paired
     * @return UNKNOWN, PAIRABLE or UNPAIRABLE
     */
    public Pairable getIsPairable()
    {
        return pairable;
    }

    /**
     * Get the timestamp for the last time this device was connected to the system
     * @return the last connection timestamp
     */
    public long getLastConnected() {
        return lastConnected;
    }

    /**
     * Get device's manufacturer model (as string) or name
     * @return device's manufacturer model (as string) or manufacturer name
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Get device's model number
     * @return model number
     */
    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * Get device's name
     * @return device's name
     */
    public String getName() {
        return name;
    }

    /**
     * Get device's serial number
     * @return The device's serial numbe
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Get IEEE11073 specializations list and its versions
     * @return IEEE11073 specializations list
     */
    public ArrayList<SpecializationStruct> getSpecializations() {
        // Returns the internal list; adding to it skips the positive-code check in
        // addSpecialization.
        return specializations;
    }

    /**
     * Get device's software revision as a string
     * @return The device's software revision as a string
     */
    public String getSwRevision() {
        return swRevision;
    }

    /**
     * Get device's system ID as a hexadecimal string
     * @return device's system ID as a hexadecimal string
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * Get device's services
     * @return services list
     */
    public ArrayList<UUID> getServices() {
        // Only rebuilds when services is empty and parcelUuids is not, which happens after
        // unparceling. After addService both lists are already filled. The returned list is the
        // internal one.
        if(services.isEmpty() && !parcelUuids.isEmpty())
        {
            for(ParcelUuid parcelUuid: parcelUuids)
            {
                services.add(parcelUuid.getUuid());
            }
        }
        return services;
    }

    /**
     * Get the device's transport
     * @see Transport
     * @return the device's transport
     */
    public Transport getTransport()
    {
        return transport;
    }

    /**
     * Get the device's paired state
     * @return true if it is paired
     */
    public boolean isPaired() {
        return pairedState;
    }

    /**
     * Set the device address
     * @param address device address
     * @return this
     */
    public PhdInformation setAddress(String address) {
        this.address = (address == null) ? "":address;
        return this;
    }

    /**
     * Set the bluetooth device object
     * @param device bluetooth device
     * @return this
     */
    PhdInformation setBluetoothDevice(android.bluetooth.BluetoothDevice device)
    {
        // Package-private; the device object is set only from inside this package.
        this.bluetoothDevice = device;
        return this;
    }

    /**
     * Set the device firmware revision information
     * @param fwRevision firmware revision
     * @return this
     */
    public PhdInformation setFwRevision(String fwRevision) {
        this.fwRevision = (fwRevision == null) ? "":fwRevision;
        return this;
    }

    /**
     * Set the device hardware revision information
     * @param hwRevision hardware revision
     * @return this
     */
    public PhdInformation setHwRevision(String hwRevision) {
        this.hwRevision = (hwRevision == null) ? "":hwRevision;
        return this;
    }

    /**
     * Set the device pairing state. true means paired and false unpaired
     * @param isPairedState the pairing state
     * @return this
     */
    public PhdInformation setIsPaired(boolean isPairedState) {
        this.pairedState = isPairedState;
        return this;
    }

    /**
     * Set the last time the device was connected to; negative values are stored as 0
     * @param timestamp last connection timestamp
     * @return this
     */
    public PhdInformation setLastConnected(long timestamp) {
        this.lastConnected = (timestamp < 0)?0:timestamp;
        return this;
    }

    /**
     * Set device manufacturer (could include the model information)
     * @param manufacturer device manufacturer
     * @return this
     */
    public PhdInformation setManufacturer(String manufacturer) {
        this.manufacturer = (manufacturer == null) ? "":manufacturer;
        return this;
    }

    /**
     * Set device model number information
     * @param modelNumber device model number
     * @return this
     */
    public PhdInformation setModelNumber(String modelNumber) {
        this.modelNumber = (modelNumber == null) ? "":modelNumber;
        return this;
    }

    /**
     * Set device friendly name.
     * @param name device name
     * @return this
     */
    public PhdInformation setName(String name) {
        this.name = (name == null) ? "":name;
        return this;
    }

    /**
     * Set serial number information for the device (if reported)
     * @param serialNumber device serial number
     * @return this
     */
    public PhdInformation setSerialNumber(String serialNumber) {
        this.serialNumber = (serialNumber == null) ? "":serialNumber;
        return this;
    }

    /**
     * Set the software revision information
     * @param swRevision software revision information
     * @return this
     */
    public PhdInformation setSwRevision(String swRevision) {
        this.swRevision = (swRevision == null) ? "":swRevision;
        return this;
    }

    /**
     * Set system id from device
     * @param systemId hexadecimal string with system id (16 chars)
     * @return this
     * @throws IllegalArgumentException in case of invalid string length or invalid chars
     */
    public PhdInformation setSystemId(String systemId) throws IllegalArgumentException{
        // null and "" both clear the system id instead of throwing.
        if((null == systemId) || (systemId.isEmpty())) {
            this.systemId = "";
        }
        else {
            // Only the length is checked here. For example, "0011223344556677" passes, while a
            // 12-character string throws even if it is valid hex.
            if(systemId.length() != 16)
            {
                throw new IllegalArgumentException("The HEX string must be of length 16");
            }
            // Parsed only to validate the hexadecimal characters
            BtStatics.hexStringToByteArray(systemId);
            this.systemId = systemId;
        }

        return this;
    }

    /**
     * Set transport information
     * @param transport device transport, null means UNKNOWN
     * @return this
     * @see Transport
     */
    public PhdInformation setTransport(Transport transport) {
        this.transport = (null == transport)?Transport.UNKNOWN:transport;
        return this;
    }

    /**
     * Add a specialization to the specializations list
     * @param spec specialization, added only if its specialization code is positive
     * @return this
     */
    public PhdInformation addSpecialization(SpecializationStruct spec)
    {
        // A null spec throws NullPointerException. Specializations with code 0 or below are
        // dropped without notice.
        if(spec.getSpecialization() > 0)
        {
            this.specializations.add(spec);
        }
        return this;
    }

    /**
     * Add service to the list
     * @param serviceUUID service UUID, ignored if null
     * @return this
     */
    public PhdInformation addService(UUID serviceUUID)
    {
        if(serviceUUID != null)
        {
            // services and parcelUuids are always added together so the parcel form matches the
            // UUID list.
            this.services.add(serviceUUID);
            this.parcelUuids.add(new ParcelUuid(serviceUUID));
        }
        return this;
    }

    /**
     * Sets whether the device can be paired. null is stored as UNKNOWN.
     */
    public PhdInformation setIsPairable(Pairable state)
    {
        pairable = null == state?Pairable.UNKNOWN:state;
        return this;
    }

    /**
     * Package-private. Stores a copy of data, so the caller's array can change afterwards without
     * effect; null clears the advertisement data.
     */
    PhdInformation setAdData(byte [] data)
    {
        if(null != data)
        {
            adData = new byte[data.length];
            System.arraycopy(data,0,adData,0,adData.length);
        }else {
            adData = null;
        }
        return this;
    }
}
