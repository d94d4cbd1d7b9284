/*
 * Holds device-level data for one device in a form that can be passed between Android components.
 * This covers its time settings, identification strings, power and battery state, regulatory bytes
 * and a list of MetricIntermediary entries. An instance starts from a coincident PHG time and is
 * filled through chained setters that validate input, scale time values into their stored units
 * and set the matching has-flag. writeToParcel and the Parcel constructor must keep the same field
 * order. The copy constructor duplicates time, float, byte-array and metric state, but shares
 * PhgFields and the elements of the production-spec and specialization lists.
 * setAdjustedAgentCurrentTime derives a shifted wall-clock time from the one stored by
 * setPhdCurrentWallClockTime, so it gives a result only after that setter has run.
 */
package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every setter returns this so calls can be chained. A has-flag stays false until its setter, a
 * copy or a Parcel read sets it, which lets readers tell a supplied 0 or empty value from an
 * absent one.
 */
public class MdsIntermediary implements Parcelable {

    /**
     * Single-bit masks for a 16-bit capability word of the range setTimeCapabilities accepts. Each
     * is a power of two, so masks combine with | and test with (value & mask) != 0; for example
     * 0x8000 | 0x2000 = 40960.
     */
    public static final int mds_time_capab_real_time_clock = 32768; // 0x8000
    public static final int mds_time_capab_set_clock = 16384; // 0x4000
    public static final int mds_time_capab_relative_time = 8192; // 0x2000
    public static final int mds_time_capab_high_res_relative_time = 4096; // 0x1000
    public static final int mds_time_capab_sync_abs_time = 2048; //0x0800;
    public static final int mds_time_capab_sync_rel_time = 1024; //0x0400;
    public static final int mds_time_capab_sync_hi_res_relative_time = 512; //0x0200;
    public static final int mds_time_capab_bo_time = 256; // 0x0100
    public static final int mds_time_capab_sync_bo_time = 8; // 0x00000008

    /**
     * Masks for a separate time-state word; like the capability masks, each sets exactly one bit,
     * and the binary literals in the trailing comments show which.
     */
    public static final int mds_time_state_bo_time_UTC_aligned = 2; //0b0000010
    public static final int mds_time_state_bo_time_synced = 4; //0b0000100;
    public static final int mds_time_state_hi_res_relative_time_synced = 32; //0b00100000;
    public static final int mds_time_state_rel_time_synced = 64; //0b01000000;
    public static final int mds_time_state_abs_time_synced = 128; //0b10000000;

    public static final int mds_time_dst_rules_enabled = 1; // 0x00000001
    public static final int mds_time_mgr_set_time = 16; // 0x00000010

    /**
     * Presence flags, one per optional value, needed because the value fields below keep defaults
     * such as 0, -1, null or empty string. Their declaration order is also the order in which they
     * are written to and read from a Parcel.
     */
    private boolean hasAbsoluteTime = false;
    private boolean hasBaseOffsetTime = false; // bool
    private boolean hasUtcAlignment = false;
    private boolean hasRelativeTime = false; // bool
    private boolean hasHiResRelativeTime = false; // bool
    private boolean hasTimeFault = false;
    private boolean hasPhgSetTime = false;
    private boolean hasTimeCapabilities = false;
    private boolean hasTimeSyncAccuracy = false;
    private boolean hasWallClockTimeResolution = false;
    private boolean hasRelativeTimeResolution = false;
    private boolean hasHiResRelativeTimeResolution = false;
    private boolean hasTickResolution = false;
    private boolean hasRegCertDataList = false;
    private boolean hasPowerStatus = false;
    private boolean hasBatteryLevel = false;
    private boolean hasBatteryRemaining = false;

    /**
     * Set by every constructor. The TimeStruct-based constructors reject null, while the
     * String-based one stores whatever TimeStruct.getTimeStructFromFhirString returns.
     */
    private TimeStruct phgTimeStruct; // Coincident PHG time
    /**
     * May be null after the single-argument constructor or setPhgFields(null). It is neither
     * written by writeToParcel nor read by the Parcel constructor, so an instance rebuilt from a
     * Parcel has it null.
     */
    private PhgFields phgFields;

    // Fields for absolute time
    private TimeStruct phdCurrentWallClockTime = null; // AbsoluteTimeStamp
    /**
     * Shifted wall-clock time built by setAdjustedAgentCurrentTime; it stays null until that
     * method runs with a wall-clock time present.
     */
    private TimeStruct adjustedPhdCurrentWallClockTime = null;
    /**
     * Holds 125 times the value passed to setPhdCurrentRelativeTime, not the raw input.
     */
    private long phdCurrentRelativeTime = 0;

    // Fields for hi-res relative time
    private long phdCurrentHiResRelativeTime = 0;

    // Fields for Time capabilities
    private int timeCapabilities = 0;
    /**
     * Default protocol code built by Mdc.get32BitCode. It stays until setTimeSyncProtocol replaces
     * it, and no has-flag records whether that happened.
     */
    private long timeSyncProtocol = Mdc.get32BitCode(8,0x1F00);
    /**
     * 0xFFFFFFFF is an int literal equal to -1, so this long starts as -1L. That is the same bit
     * pattern setTimeSyncAccuracy refuses as input.
     */
    private long timeSyncAccuracy = 0xFFFFFFFF;

    // Fields for times information
    private long wallClockTimeResolution = 0L;
    /**
     * Stored scaled: setRelativeTimeResolution multiplies its input by 125, while
     * setHiResRelativeTimeResolution stores its input unchanged.
     */
    private long relTimeResolution = 0L;
    private long hiResTimeResolution = 0L;

    /**
     * Null until setTickResolution, which refuses null; hasTickResolution is set in the same call.
     */
    private MderFloat tickResolution = null;

    //
    // Private fields for device fields
    //
    private String manufacturerName = "";
    /**
     * Identification strings default to the empty string and their setters refuse null and empty
     * input, so an empty value marks one that was never supplied.
     */
    private String modelNumber= "";
    private String unpsecifiedProdSpecEntry = "";
    private String serialNumber = "";
    private String partNumber = "";
    private String hardwareRevisionNumber = "";
    private String softwareRevisionNumber = "";
    private String firmwareRevisionNumber = "";
    private String protocolRevisionNumber = "";
    private String gmdnNumber = "";
    /**
     * Lists start empty and are only appended to or cleared; the getters hand out read-only views
     * of them.
     */
    private ArrayList<ProductionSpecOid> productionSpecOids = new ArrayList<>();
    private String friendlyName = "";
    private String systemId = "";
    private String bluetoothAddress = "";
    private String usbPid = "";
    private String usbVid = "";
    private ArrayList<SpecializationStruct> specializationStructs = new ArrayList<>();
    /**
     * Null until setRegCertDataList, which stores the caller's array itself rather than a copy.
     */
    private byte[] regCertDataList = null;
    private int powerStatus = 0;
    private int batteryLevel = 0;
    private MderFloat batteryRemaining = null;
    /**
     * Written only together with batteryRemaining by setBatteryRemaining, so it is meaningful only
     * when hasBatteryRemaining is true.
     */
    private long batteryRemainingUnits = 0;

    /**
     * Filled through addMetricIntermediary; getMeasurementIds scans it to collect measurement ids.
     */
    private ArrayList<MetricIntermediary> metricIntermediaries = new ArrayList<MetricIntermediary>();

    //-----------------------------------------------------------------------------------------
    // Constructor called from parcelable
    //-----------------------------------------------------------------------------------------
    protected MdsIntermediary(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. A Parcel carries no
        // field names, so adding, removing or reordering a field in one method but not the other
        // shifts every later read.
        hasAbsoluteTime = in.readByte() != 0;
        hasBaseOffsetTime = in.readByte() != 0;
        hasUtcAlignment = in.readByte() != 0;
        hasRelativeTime = in.readByte() != 0;
        hasHiResRelativeTime = in.readByte() != 0;
        hasTimeFault = in.readByte() != 0;
        hasPhgSetTime = in.readByte() != 0;
        hasTimeCapabilities = in.readByte() != 0;
        hasTimeSyncAccuracy = in.readByte() != 0;
        hasWallClockTimeResolution = in.readByte() != 0;
        hasRelativeTimeResolution = in.readByte() != 0;
        hasHiResRelativeTimeResolution = in.readByte() != 0;
        hasTickResolution = in.readByte() != 0;
        hasRegCertDataList = in.readByte() != 0;
        hasPowerStatus = in.readByte() != 0;
        hasBatteryLevel = in.readByte() != 0;
        hasBatteryRemaining = in.readByte() != 0;
        // readParcelable returns null where writeParcelable was given null, so unset TimeStruct
        // and MderFloat fields come back unset.
        phgTimeStruct = in.readParcelable(TimeStruct.class.getClassLoader());
        phdCurrentWallClockTime = in.readParcelable(TimeStruct.class.getClassLoader());
        adjustedPhdCurrentWallClockTime = in.readParcelable(TimeStruct.class.getClassLoader());
        phdCurrentRelativeTime = in.readLong();
        phdCurrentHiResRelativeTime = in.readLong();
        timeCapabilities = in.readInt();
        timeSyncProtocol = in.readLong();
        timeSyncAccuracy = in.readLong();
        wallClockTimeResolution = in.readLong();
        relTimeResolution = in.readLong();
        hiResTimeResolution = in.readLong();
        tickResolution = in.readParcelable(MderFloat.class.getClassLoader());
        manufacturerName = in.readString();
        modelNumber = in.readString();
        unpsecifiedProdSpecEntry = in.readString();
        serialNumber = in.readString();
        partNumber = in.readString();
        hardwareRevisionNumber = in.readString();
        softwareRevisionNumber = in.readString();
        firmwareRevisionNumber = in.readString();
        protocolRevisionNumber = in.readString();
        gmdnNumber = in.readString();
        // createTypedArrayList builds a new list that replaces the empty list made by the field
        // initializer.
        productionSpecOids = in.createTypedArrayList(ProductionSpecOid.CREATOR);
        friendlyName = in.readString();
        systemId = in.readString();
        bluetoothAddress = in.readString();
        usbPid = in.readString();
        usbVid = in.readString();
        specializationStructs = in.createTypedArrayList(SpecializationStruct.CREATOR);
        regCertDataList = in.createByteArray();
        powerStatus = in.readInt();
        batteryLevel = in.readInt();
        batteryRemaining = in.readParcelable(MderFloat.class.getClassLoader());
        batteryRemainingUnits = in.readLong();
        // Metric entries are last in the stream, matching the final writeTypedList in
        // writeToParcel.
        metricIntermediaries = in.createTypedArrayList(MetricIntermediary.CREATOR);
    }

    //-----------------------------------------------------------------------------------------
    // Copy constructor
    //-----------------------------------------------------------------------------------------
    public MdsIntermediary (MdsIntermediary mdsIn) {

        // A new TimeStruct is built from the source's coincident time, so changes to one object's
        // time do not reach the other.
        phgTimeStruct = new TimeStruct(mdsIn.getPhgCoincidentTime());

        hasAbsoluteTime = mdsIn.hasAbsoluteTime;
        hasBaseOffsetTime = mdsIn.hasBaseOffsetTime;
        hasUtcAlignment = mdsIn.hasUtcAlignment;
        hasRelativeTime = mdsIn.hasRelativeTime;
        hasHiResRelativeTime = mdsIn.hasHiResRelativeTime;
        hasTimeFault = mdsIn.hasTimeFault;
        hasPhgSetTime = mdsIn.hasPhgSetTime;
        hasTimeCapabilities = mdsIn.hasTimeCapabilities;
        hasTimeSyncAccuracy = mdsIn.hasTimeSyncAccuracy;
        hasWallClockTimeResolution = mdsIn.hasWallClockTimeResolution;
        hasRelativeTimeResolution = mdsIn.hasRelativeTimeResolution;
        hasHiResRelativeTimeResolution = mdsIn.hasHiResRelativeTimeResolution;
        hasTickResolution = mdsIn.hasTickResolution;
        hasRegCertDataList = mdsIn.hasRegCertDataList;
        hasPowerStatus = mdsIn.hasPowerStatus;
        hasBatteryLevel = mdsIn.hasBatteryLevel;
        hasBatteryRemaining = mdsIn.hasBatteryRemaining;

        // PhgFields is not duplicated: both instances refer to the same object, which may be null.
        phgFields = mdsIn.getPhgFields();

        // The null checks keep an unset wall-clock time unset instead of passing null to the
        // TimeStruct copy constructor.
        if (mdsIn.phdCurrentWallClockTime != null) {
            phdCurrentWallClockTime = new TimeStruct(mdsIn.getPhdCurrentWallClockTime());
        }
        if (mdsIn.adjustedPhdCurrentWallClockTime != null) {
            adjustedPhdCurrentWallClockTime = new TimeStruct(mdsIn.adjustedPhdCurrentWallClockTime);
        }
        phdCurrentRelativeTime = mdsIn.phdCurrentRelativeTime;
        phdCurrentHiResRelativeTime = mdsIn.phdCurrentHiResRelativeTime;

        timeCapabilities = mdsIn.timeCapabilities;
        timeSyncProtocol = mdsIn.timeSyncProtocol;
        timeSyncAccuracy = mdsIn.timeSyncAccuracy;

        wallClockTimeResolution = mdsIn.wallClockTimeResolution;
        relTimeResolution = mdsIn.relTimeResolution;
        hiResTimeResolution = mdsIn.hiResTimeResolution;

        if (mdsIn.tickResolution != null) {
            // The MderFloat is rebuilt from its exponent, mantissa and type rather than shared
            // with the source.
            tickResolution = new MderFloat(mdsIn.tickResolution.getExponent(),
                    mdsIn.tickResolution.getMantissa(),
                    mdsIn.tickResolution.getMderFloatType());
        }

        // Strings are immutable, so copying the references is enough to keep the two objects
        // independent.
        manufacturerName = mdsIn.manufacturerName;
        modelNumber = mdsIn.modelNumber;
        unpsecifiedProdSpecEntry = mdsIn.unpsecifiedProdSpecEntry;
        serialNumber = mdsIn.serialNumber;
        partNumber = mdsIn.partNumber;
        hardwareRevisionNumber = mdsIn.hardwareRevisionNumber;
        softwareRevisionNumber = mdsIn.softwareRevisionNumber;
        firmwareRevisionNumber = mdsIn.firmwareRevisionNumber;
        protocolRevisionNumber = mdsIn.protocolRevisionNumber;
        gmdnNumber = mdsIn.gmdnNumber;
        // addAll puts the references into this object's own list. The lists are separate, but each
        // ProductionSpecOid and SpecializationStruct element is shared with the source.
        productionSpecOids.addAll(mdsIn.productionSpecOids);
        friendlyName = mdsIn.friendlyName;
        systemId = mdsIn.systemId;
        bluetoothAddress = mdsIn.bluetoothAddress;
        usbPid = mdsIn.usbPid;
        usbVid = mdsIn.usbVid;
        specializationStructs.addAll(mdsIn.specializationStructs);
        // The byte array is copied element by element, so writes into either array do not affect
        // the other.
        if (mdsIn.regCertDataList != null) {
            regCertDataList = new byte[mdsIn.regCertDataList.length];
            System.arraycopy(mdsIn.regCertDataList,0, regCertDataList,0, regCertDataList.length);
        }
        powerStatus = mdsIn.powerStatus;
        batteryLevel = mdsIn.batteryLevel;
        // batteryRemainingUnits is copied only inside this check; when the source has no
        // batteryRemaining, the units keep their default of 0.
        if (mdsIn.batteryRemaining != null) {
            batteryRemaining = new MderFloat(mdsIn.batteryRemaining.getExponent(),
                    mdsIn.batteryRemaining.getMantissa(),
                    mdsIn.batteryRemaining.getMderFloatType());
            batteryRemainingUnits = mdsIn.batteryRemainingUnits;
        }

        // Each metric is duplicated through MetricIntermediary's copy constructor, so the copy can
        // be edited without changing the source's metrics.
        for (MetricIntermediary metricIntermediary : mdsIn.metricIntermediaries) {
            metricIntermediaries.add(new MetricIntermediary(metricIntermediary));
        }

    }

    /**
     * Requires a non-null time; phgFields stays null until setPhgFields is called.
     */
    public MdsIntermediary(TimeStruct phgCoincidentTime) throws IllegalArgumentException {
        if (phgCoincidentTime == null) {
            throw new IllegalArgumentException("Input is null");
        }
        phgTimeStruct = phgCoincidentTime;
        phgFields = null;
    }

    /**
     * Both arguments are required here, unlike setPhgFields, which accepts null.
     */
    public MdsIntermediary(TimeStruct phgCoincidentTime, PhgFields phgFields) throws IllegalArgumentException {
        if (phgCoincidentTime == null || phgFields == null) {
            throw new IllegalArgumentException("Input is null");
        }
        phgTimeStruct = phgCoincidentTime;
        this.phgFields = phgFields;
    }

    /**
     * Only phgFields is checked here. The string goes to TimeStruct.getTimeStructFromFhirString,
     * which decides how null or malformed text is handled.
     */
    public MdsIntermediary (String phgCoincidentTime, PhgFields phgFields) throws IllegalArgumentException {
        if (phgFields == null) {
            throw new IllegalArgumentException("PhgFields are null");
        }
        phgTimeStruct = TimeStruct.getTimeStructFromFhirString(phgCoincidentTime);
        this.phgFields = phgFields;
    }

    //-----------------------------------------------------------------------------------------
    // writeToParcel sends fields to the Parcel in the order the Parcel constructor reads them
    //-----------------------------------------------------------------------------------------
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is sent as one byte, 1 or 0; the Parcel constructor reads any non-zero byte
        // as true.
        dest.writeByte((byte) (hasAbsoluteTime ? 1 : 0));
        dest.writeByte((byte) (hasBaseOffsetTime ? 1 : 0));
        dest.writeByte((byte) (hasUtcAlignment ? 1 : 0));
        dest.writeByte((byte) (hasRelativeTime ? 1 : 0));
        dest.writeByte((byte) (hasHiResRelativeTime ? 1 : 0));
        dest.writeByte((byte) (hasTimeFault ? 1 : 0));
        dest.writeByte((byte) (hasPhgSetTime ? 1 : 0));
        dest.writeByte((byte) (hasTimeCapabilities ? 1 : 0));
        dest.writeByte((byte) (hasTimeSyncAccuracy ? 1 : 0));
        dest.writeByte((byte) (hasWallClockTimeResolution ? 1 : 0));
        dest.writeByte((byte) (hasRelativeTimeResolution ? 1 : 0));
        dest.writeByte((byte) (hasHiResRelativeTimeResolution ? 1 : 0));
        dest.writeByte((byte) (hasTickResolution ? 1 : 0));
        dest.writeByte((byte) (hasRegCertDataList ? 1 : 0));
        dest.writeByte((byte) (hasPowerStatus ? 1 : 0));
        dest.writeByte((byte) (hasBatteryLevel ? 1 : 0));
        dest.writeByte((byte) (hasBatteryRemaining ? 1 : 0));
        // writeParcelable accepts null, which lets the optional TimeStruct and MderFloat fields be
        // written whether or not they are set.
        dest.writeParcelable(phgTimeStruct, flags);
        dest.writeParcelable(phdCurrentWallClockTime, flags);
        dest.writeParcelable(adjustedPhdCurrentWallClockTime, flags);
        dest.writeLong(phdCurrentRelativeTime);
        dest.writeLong(phdCurrentHiResRelativeTime);
        dest.writeInt(timeCapabilities);
        dest.writeLong(timeSyncProtocol);
        dest.writeLong(timeSyncAccuracy);
        dest.writeLong(wallClockTimeResolution);
        dest.writeLong(relTimeResolution);
        dest.writeLong(hiResTimeResolution);
        dest.writeParcelable(tickResolution, flags);
        dest.writeString(manufacturerName);
        dest.writeString(modelNumber);
        dest.writeString(unpsecifiedProdSpecEntry);
        dest.writeString(serialNumber);
        dest.writeString(partNumber);
        dest.writeString(hardwareRevisionNumber);
        dest.writeString(softwareRevisionNumber);
        dest.writeString(firmwareRevisionNumber);
        dest.writeString(protocolRevisionNumber);
        dest.writeString(gmdnNumber);
        // writeTypedList writes the element count followed by each element, which
        // createTypedArrayList reads back in the same order.
        dest.writeTypedList(productionSpecOids);
        dest.writeString(friendlyName);
        dest.writeString(systemId);
        dest.writeString(bluetoothAddress);
        dest.writeString(usbPid);
        dest.writeString(usbVid);
        dest.writeTypedList(specializationStructs);
        dest.writeByteArray(regCertDataList);
        dest.writeInt(powerStatus);
        dest.writeInt(batteryLevel);
        dest.writeParcelable(batteryRemaining, flags);
        dest.writeLong(batteryRemainingUnits);
        dest.writeTypedList(metricIntermediaries);
    }

    @Override
    public int describeContents() {
        // 0 reports that the Parcel holds no special objects such as file descriptors.
        return 0;
    }

    //-----------------------------------------------------------------------------------------
    // Implementation of Creator for Parcelling
    //-----------------------------------------------------------------------------------------
    public static final Creator<MdsIntermediary> CREATOR = new Creator<MdsIntermediary>() {
        @Override
        public MdsIntermediary createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor; Android finds this CREATOR field by name when
            // it rebuilds the object.
            return new MdsIntermediary(in);
        }

        @Override
        public MdsIntermediary[] newArray(int size) {
            // Allocates the array only; its elements stay null for the caller to fill.
            return new MdsIntermediary[size];
        }
    };

    //-----------------------------------------------------------------------------------------
    //
    // Public Getters
    //
    //-----------------------------------------------------------------------------------------
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public MderFloat getBatteryRemaining() {
        // Returns the stored MderFloat itself, not a copy; null when setBatteryRemaining was never
        // called.
        return batteryRemaining;
    }

    public long getBatteryRemainingUnits() {
        return batteryRemainingUnits;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public String getFirmwareRevisionNumber() {
        return firmwareRevisionNumber;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getGmdnNumber() {
        return gmdnNumber;
    }

    public String getHardwareRevisionNumber() {
        return hardwareRevisionNumber;
    }

    public long getHiResRelativeTimeResolution() {
        // Returns the value exactly as given to setHiResRelativeTimeResolution, since that setter
        // does not scale it.
        return hiResTimeResolution;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public long getPhdCurrentHiResRelativeTime() {
        return phdCurrentHiResRelativeTime;
    }

    public long getPhdCurrentRelativeTime() {
        return phdCurrentRelativeTime;
    }

    public TimeStruct getPhdCurrentWallClockTime() {
        // Returns the stored TimeStruct itself, or null before any setPhdCurrentWallClockTime
        // call.
        return phdCurrentWallClockTime;
    }

    public TimeStruct getPhgCoincidentTime() {
        return phgTimeStruct;
    }

    public PhgFields getPhgFields() {
        return phgFields;
    }

    public int getPowerStatus() {
        return powerStatus;
    }

    public String getProtocolRevisionNumber() {
        return protocolRevisionNumber;
    }

    public byte[] getRegCertDataList() {
        // Returns the held array itself, so writing into it changes this object's data.
        return regCertDataList;
    }

    public long getRelativeTimeResolution() {
        // Already multiplied by 125: a setter input of 8 reads back here as 1000.
        return relTimeResolution;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSoftwareRevisionNumber() {
        return softwareRevisionNumber;
    }

    public String getSystemId() {
        return systemId;
    }

    public MderFloat getTickResolution() {
        return tickResolution;
    }

    public int getTimeCapabilities() {
        return timeCapabilities;
    }

    public long getTimeSyncAccuracy() {
        // Returns -1 when never set; otherwise it is 125 times the unsigned 32-bit input.
        return timeSyncAccuracy;
    }

    public long getTimeSyncProtocol() {
        return timeSyncProtocol;
    }

    public String getUnpsecifiedProdSpecEntry() {
        return unpsecifiedProdSpecEntry;
    }

    public long getWallClockTimeResolution() {
        // Holds the result of whichever of setAbsoluteTimeResolution or
        // setBaseOffsetTimeResolution ran last; the two scale their input differently.
        return wallClockTimeResolution;
    }

    public boolean isHasAbsoluteTime() {
        // setPhdCurrentWallClockTime always leaves exactly one of this flag and hasBaseOffsetTime
        // true, depending on whether the TimeStruct has an offset.
        return hasAbsoluteTime;
    }

    public boolean isHasBaseOffsetTime() {
        return hasBaseOffsetTime;
    }

    public boolean isHasBatteryLevel() {
        return hasBatteryLevel;
    }

    public boolean isHasBatteryRemaining() {
        return hasBatteryRemaining;
    }

    public boolean isHasHiResRelativeTime() {
        return hasHiResRelativeTime;
    }

    public boolean isHasHiResRelativeTimeResolution() {
        return hasHiResRelativeTimeResolution;
    }

    public boolean isHasPhgSetTime() {
        return hasPhgSetTime;
    }

    public boolean isHasPowerStatus() {
        return hasPowerStatus;
    }

    public boolean isHasRegCertDataList() {
        return hasRegCertDataList;
    }

    public boolean isHasRelativeTime() {
        return hasRelativeTime;
    }

    public boolean isHasRelativeTimeResolution() {
        return hasRelativeTimeResolution;
    }

    public boolean isHasTickResolution() {
        return hasTickResolution;
    }

    public boolean isHasTimeCapabilities() {
        return hasTimeCapabilities;
    }

    public boolean isHasTimeFault() {
        return hasTimeFault;
    }

    public boolean isHasTimeSyncAccuracy() {
        return hasTimeSyncAccuracy;
    }

    public boolean isHasUtcAlignment() {
        return hasUtcAlignment;
    }

    public boolean isHasWallClockTimeResolution() {
        return hasWallClockTimeResolution;
    }

    public List<ProductionSpecOid> getProductionSpecOids() {
        // Collections.unmodifiableList gives a read-only view: callers cannot add or remove items,
        // but later add or clear calls on this object show through it.
        return Collections.unmodifiableList(productionSpecOids);
    }

    public List<SpecializationStruct> getSpecializationStructs() {
        return Collections.unmodifiableList(specializationStructs);
    }

    public List<MetricIntermediary> getMetricIntermediaryList() {
        return Collections.unmodifiableList(metricIntermediaries);
    }

    /**
     * Builds a new set on each call. Metrics with an empty id are skipped, and the HashSet drops
     * duplicates, so two metrics sharing an id add one entry.
     */
    Set<String> getMeasurementIds() {
        Set<String> idSet = new HashSet<>();
        for (MetricIntermediary measureIntermediary : metricIntermediaries) {
            if (!measureIntermediary.getMeasurementId().isEmpty()) {
                idSet.add(measureIntermediary.getMeasurementId());
            }
        }
        return idSet;
    }

    //-----------------------------------------------------------------------------------------
    //
    // Public setters with error checking
    //
    //-----------------------------------------------------------------------------------------
    public MdsIntermediary setPhdCurrentWallClockTime(String phdCurrentWallClockTime,
                                                      boolean utcAlignedBaseTime) throws IllegalArgumentException {
        // Parses the text first; unlike the TimeStruct overload, there is no null check of its own
        // before setPhdCurrentTime runs.
        return this.setPhdCurrentTime(TimeStruct.getTimeStructFromFhirString(phdCurrentWallClockTime),
                utcAlignedBaseTime);
    }

    public MdsIntermediary setPhdCurrentWallClockTime(TimeStruct phdCurrentWallClockTime,
                                                      boolean utcAlignedBaseTime) throws IllegalArgumentException {
        // Refusing null here matters because setPhdCurrentTime calls isOffsetSet on the argument
        // straight away.
        if (null == phdCurrentWallClockTime) {
            throw new IllegalArgumentException("A null current time is not allowed is not allowed");
        }
        return this.setPhdCurrentTime(phdCurrentWallClockTime, utcAlignedBaseTime);
    }

    /**
     * Shared by both public overloads. It stores the time and sets the flags that say which kind
     * of wall-clock time it is.
     */
    private MdsIntermediary setPhdCurrentTime(TimeStruct phdCurrentWallClockTime,
                                              boolean utcAlignedBaseTime) {
        this.phdCurrentWallClockTime = phdCurrentWallClockTime;
        // A TimeStruct carrying an offset counts as base-offset time, and only then is the
        // caller's UTC-alignment flag kept. Without an offset it counts as absolute time, and the
        // UTC flag is forced false whatever was passed.
        if (phdCurrentWallClockTime.isOffsetSet()) {
            this.hasBaseOffsetTime  = true;
            this.hasUtcAlignment = utcAlignedBaseTime;
            this.hasAbsoluteTime = false;
        } else {
            this.hasBaseOffsetTime  = false;
            this.hasUtcAlignment = false;
            this.hasAbsoluteTime = true;
        }
        return this;
    }

    //
    // phdCurrentRelativeTime is given in nomenclature units of 125 microseconds
    //
    public MdsIntermediary setPhdCurrentRelativeTime(long phdCurrentRelativeTime) throws IllegalArgumentException {
        // Zero is accepted; only negative values are refused.
        if (phdCurrentRelativeTime < 0) {
            throw new IllegalArgumentException("A negative relative time is not allowed");
        }
        hasRelativeTime = true;
        // Scales ticks to the stored unit: 8 ticks of 125 microseconds become 125 * 8 = 1000.
        this.phdCurrentRelativeTime = 125L * phdCurrentRelativeTime;
        return this;
    }

    public MdsIntermediary setPhdCurrentHiResRelativeTime(long phdCurrentHiResRelativeTime) {
        // No range check here: any long, negative included, is stored unscaled.
        hasHiResRelativeTime = true;
        this.phdCurrentHiResRelativeTime = phdCurrentHiResRelativeTime;
        return this;
    }

    public MdsIntermediary setTimeCapabilities(int timeCapabilities) throws IllegalArgumentException {
        // Accepts any 16-bit pattern, 0 to 0xFFFF, so every capability mask above fits.
        if (timeCapabilities < 0 || timeCapabilities > 65535) {
            throw new IllegalArgumentException("The time capabilities must be a BITs-16 integer ranging from 0 to 0xFFFF");
        }
        hasTimeCapabilities = true;
        this.timeCapabilities = timeCapabilities;
        return this;
    }

    public MdsIntermediary setTimeSyncProtocol(long timeSyncProtocol) throws IllegalArgumentException {
        // The lower bound of 65536 rejects values that fit in 16 bits, so a code must have a
        // non-zero upper half. The upper bound 4294967295 is the largest unsigned 32-bit value. No
        // has-flag is set.
        if ( (timeSyncProtocol < 65536) || (timeSyncProtocol> 4294967295L) ) {
            throw new IllegalArgumentException("The value is not a possible 32-bit nomenclature code");
        }
        this.timeSyncProtocol = timeSyncProtocol;
        return this;
    }

    public MdsIntermediary setTimeSyncAccuracy(int timeSyncAccuracy) throws IllegalArgumentException {
        // 0xFFFFFFFF is -1 as an int, so only -1 is refused; every other int, including other
        // negatives, passes.
        if (timeSyncAccuracy == 0xFFFFFFFF) {
            throw new IllegalArgumentException ("Illegal value of 0xFFFFFFFF which indicates unknown");
        }
        // First 4 octets are supposed to be positive, so &0xFFFFFFFF makes this a long
        this.hasTimeSyncAccuracy = true;
        // Example: input 8 stores 8 * 125 = 1000. A negative int such as 0x80000000 is first
        // widened to 2147483648 and then multiplied, giving 268435456000.
        this.timeSyncAccuracy = ((long) timeSyncAccuracy & 0xFFFFFFFFL ) * 125L;
        return this;
    }

    public MdsIntermediary setAbsoluteTimeResolution(int absoluteTimeResolution) throws IllegalArgumentException {
        // Zero and negative values are refused.
        if (absoluteTimeResolution <= 0) {
            throw new IllegalArgumentException(("Value must be greater than 0"));
        }
        this.hasWallClockTimeResolution = true;
        // The int is multiplied as a long, so large inputs do not wrap at 32 bits; for example 1
        // becomes 10000 and 3 becomes 30000.
        this.wallClockTimeResolution = absoluteTimeResolution * 10000L;
        return this;
    }

    //
    // 0xFFFF maps to a fixed resolution; other values are scaled from 1/65536 second units with rounding.
    //
    public MdsIntermediary setBaseOffsetTimeResolution(int baseOffsetTimeResolution) throws IllegalArgumentException {
        // Only zero and negatives are refused; values above 0xFFFF are scaled by the same formula.
        if (baseOffsetTimeResolution <= 0) {
            throw new IllegalArgumentException(("Value must be greater than 0"));
        }
        this.hasWallClockTimeResolution = true;
        if (baseOffsetTimeResolution == 0xFFFF) {
            this.wallClockTimeResolution = 1000000L;
        } else {
            // Adding 32768, half the divisor, makes the integer division round to nearest. Input 1
            // gives 1032768 / 65536 = 15, and 32768 gives 500000.
            this.wallClockTimeResolution = (1000000L * (long) baseOffsetTimeResolution + 32768L) / 65536L;
        }
        return this;
    }

    public MdsIntermediary setRelativeTimeResolution(long relTimeResolution) throws IllegalArgumentException {
        // Zero and negatives are refused.
        if (relTimeResolution <= 0) {
            throw new IllegalArgumentException(("Value must be greater than 0"));
        }
        this.hasRelativeTimeResolution = true;
        // Example: 8 becomes 1000, the same 125 factor as the relative time.
        this.relTimeResolution = relTimeResolution * 125L;
        return this;
    }

    public MdsIntermediary setHiResRelativeTimeResolution(long hiResTimeResolution) throws IllegalArgumentException {
        // Zero and negatives are refused, and the accepted value is stored unscaled.
        if (hiResTimeResolution <= 0) {
            throw new IllegalArgumentException(("Value must be greater than 0"));
        }
        this.hasHiResRelativeTimeResolution = true;
        this.hiResTimeResolution = hiResTimeResolution;
        return this;
    }
    public MdsIntermediary setTickResolution(MderFloat tickResolution) throws IllegalArgumentException {
        // Null is refused, so hasTickResolution true always comes with a non-null value from this
        // setter.
        if (tickResolution == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
        this.hasTickResolution = true;
        this.tickResolution = tickResolution;
        return this;
    }


    public MdsIntermediary setManufacturerName(String manufacturerName) throws IllegalArgumentException {
        // Every identity setter from here on uses the same rule: null or empty input throws and
        // leaves the field unchanged.
        if (manufacturerName == null || manufacturerName.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.manufacturerName = manufacturerName;
        return this;
    }

    public MdsIntermediary setModelNumber(String modelNumber) throws IllegalArgumentException {
        if (modelNumber == null || modelNumber.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.modelNumber = modelNumber;
        return this;
    }

    public MdsIntermediary setUnpsecifiedProdSpecEntry(String unpsecifiedProdSpecEntry) throws IllegalArgumentException {
        if (unpsecifiedProdSpecEntry == null || unpsecifiedProdSpecEntry.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.unpsecifiedProdSpecEntry = unpsecifiedProdSpecEntry;
        return this;
    }

    public MdsIntermediary setSerialNumber(String serialNumber) throws IllegalArgumentException {
        if (serialNumber == null || serialNumber.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.serialNumber = serialNumber;
        return this;
    }

    public MdsIntermediary setPartNumber(String partNumber) throws IllegalArgumentException {
        if (partNumber == null || partNumber.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.partNumber = partNumber;
        return this;
    }

    public MdsIntermediary setHardwareRevisionNumber(String hardwareRevisionNumber) throws IllegalArgumentException {
        if (hardwareRevisionNumber == null || hardwareRevisionNumber.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.hardwareRevisionNumber = hardwareRevisionNumber;
        return this;
    }

    public MdsIntermediary setSoftwareRevisionNumber(String softwareRevisionNumber) throws IllegalArgumentException {
        if (softwareRevisionNumber == null || softwareRevisionNumber.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.softwareRevisionNumber = softwareRevisionNumber;
        return this;
    }

    public MdsIntermediary setFirmwareRevisionNumber(String firmwareRevisionNumber) throws IllegalArgumentException {
        if (firmwareRevisionNumber == null || firmwareRevisionNumber.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.firmwareRevisionNumber = firmwareRevisionNumber;
        return this;
    }

    public MdsIntermediary setProtocolRevisionNumber(String protocolRevisionNumber) throws IllegalArgumentException {
        if (protocolRevisionNumber == null || protocolRevisionNumber.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.protocolRevisionNumber = protocolRevisionNumber;
        return this;
    }

    public MdsIntermediary setGmdnNumber(String gmdnNumber) throws IllegalArgumentException {
        if (gmdnNumber == null || gmdnNumber.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty");
        }
        this.gmdnNumber = gmdnNumber;
        return this;
    }
    /**
     * No duplicate check: adding the same OID twice stores it twice, in call order.
     */
    public MdsIntermediary addProductionSpecOid(ProductionSpecOid productionSpecOid) throws IllegalArgumentException {
        if (productionSpecOid == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
        this.productionSpecOids.add(productionSpecOid);
        return this;
    }

    /**
     * Empties the list but keeps the same list object, so views from getProductionSpecOids see the
     * change.
     */
    public MdsIntermediary clearProductionSpecOidList() {
        this.productionSpecOids.clear();
        return this;
    }

    public MdsIntermediary setFriendlyName(String friendlyName) throws IllegalArgumentException {
        // Empty strings are refused too, although the message mentions only null.
        if (friendlyName == null || friendlyName.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null");
        }
        this.friendlyName = friendlyName;
        return this;
    }

    public MdsIntermediary setSystemId(String systemId) throws IllegalArgumentException {
        // The length check requires exactly 16 characters, which as hex digits make 8 bytes.
        if (systemId == null || systemId.length() != 16) {
            throw new IllegalArgumentException("Value must not be null and must have length 16");
        }
        try {
            // Parsed with BigInteger only to validate it; the result is discarded. Long.parseLong
            // would throw for values whose top hex digit is 8 or above, such as
            // "FFFFFFFFFFFFFFFF", while BigInteger accepts them.
            new BigInteger(systemId, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("System Id is not a valid HEX value: " + e.getMessage());
        }
        this.systemId = systemId;
        return this;
    }

    public MdsIntermediary setBluetoothAddress(String bluetoothAddress) throws IllegalArgumentException {
        if (bluetoothAddress == null || bluetoothAddress.length() != 17) {
            throw new IllegalArgumentException("Value must not be null and must have length 17");
        }
        // Example: "00:1A:2B:3C:4D:5E" has 17 characters; removing the colons leaves
        // "001A2B3C4D5E", 12 hex digits. The positions of the colons are not checked.
        String macAddressHex = bluetoothAddress.replace(":", "");
        try {
            // 12 hex digits fit easily in a long, so Long.parseLong is enough to validate them;
            // the stored value keeps its colons.
            Long.parseLong(macAddressHex,16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bluetooth address does not contain valid HEX elements: " + e.getMessage());
        }
        this.bluetoothAddress = bluetoothAddress;
        return this;
    }

    public MdsIntermediary setUsbPidVid(String usbPid, String usbVid) throws IllegalArgumentException {
        // Both values are checked for length before any parsing, and a failure in either throws.
        if (usbPid == null || usbPid.length() != 4 || usbVid == null || usbVid.length() != 4) {
            throw new IllegalArgumentException("Both Values must not be null and must have length 4");
        }
        try {
            // Both strings are parsed before either field is assigned, so a bad VID leaves the PID
            // unchanged as well.
            Integer.parseInt(usbPid, 16);
            Integer.parseInt(usbVid, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("One or both of the PID and VID entries are not valid HEX values: " + e.getMessage());
        }
        this.usbPid = usbPid;
        this.usbVid = usbVid;
        return this;
    }

    public MdsIntermediary addSpecializationStruct(SpecializationStruct specializationStruct) throws IllegalArgumentException {
        if (specializationStruct == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
        // Duplicates are kept, and the struct is stored by reference.
        this.specializationStructs.add(specializationStruct);
        return this;
    }

    public MdsIntermediary clearSpecializationList() {
        this.specializationStructs.clear();
        return this;
    }

    public MdsIntermediary setRegCertDataList(byte[] regCertDataList) throws IllegalArgumentException {
        // The array is kept without copying, so later writes by the caller into it change this
        // object's data.
        if (regCertDataList == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
        this.hasRegCertDataList = true;
        this.regCertDataList = regCertDataList;
        return this;
    }

    public MdsIntermediary setPowerStatus(int powerStatus) throws IllegalArgumentException {
        // Any 16-bit pattern from 0 to 0xFFFF is accepted.
        if (powerStatus < 0 || powerStatus > 65535) {
            throw new IllegalArgumentException("Invalid BIT-16 value");
        }
        this.hasPowerStatus = true;
        this.powerStatus = powerStatus;
        return this;
    }

    public MdsIntermediary setBatteryLevel(int batteryLevel) throws IllegalArgumentException {
        // 0 and 100 are both accepted.
        if (batteryLevel < 0 || batteryLevel > 100) {
            throw new IllegalArgumentException("Value must range from 0 to 100");
        }
        this.hasBatteryLevel = true;
        this.batteryLevel = batteryLevel;
        return this;
    }

    /**
     * The units must be in [0x40000, 0x50000), that is 262144 to 327679, the codes whose upper 16
     * bits equal 4. For example 0x40000 passes but 0x50000 fails.
     */
    public MdsIntermediary setBatteryRemaining(MderFloat batteryRemaining, long batteryRemainingUnits) throws IllegalArgumentException {
        // Units must be a 32-bit code in the dimension partition
        if (batteryRemaining == null || batteryRemainingUnits < 0x40000 || batteryRemainingUnits >= 0x50000) {
            throw new IllegalArgumentException("Value must not be null and units must be a valid 32-bit dimension code");
        }
        // The value, its units and the flag are set together so they always describe the same
        // reading.
        this.hasBatteryRemaining = true;
        this.batteryRemaining = batteryRemaining;
        this.batteryRemainingUnits = batteryRemainingUnits;
        return this;
    }

    public MdsIntermediary addMetricIntermediary(MetricIntermediary metricIntermediary) throws IllegalArgumentException {
        if (metricIntermediary == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
        // The entry is stored by reference and duplicates are kept; getMeasurementIds later
        // removes repeated ids.
        this.metricIntermediaries.add(metricIntermediary);
        return this;
    }

    public MdsIntermediary clearMetricIntermediaryList() {
        // Clears the same list object, so views returned earlier become empty too.
        this.metricIntermediaries.clear();
        return this;
    }

    //-----------------------------------------------------------------------------------------
    //
    // Setters without error checking
    //
    //-----------------------------------------------------------------------------------------

    public MdsIntermediary setHasTimefault() {
        // One-way: no method in this class sets hasTimeFault back to false.
        this.hasTimeFault = true;
        return this;
    }

    public MdsIntermediary setPhgSetTime() {
        // Also one-way: once set, hasPhgSetTime stays true for the life of this object.
        hasPhgSetTime = true;
        return this;
    }
    public MdsIntermediary setPhgFields(PhgFields phgFields) {
        // Accepts null, unlike the two-argument constructor. The value is also not carried through
        // a Parcel.
        this.phgFields = phgFields;
        return this;
    }

    //-----------------------------------------------------------------------------------------
    //
    // setAdjustedAgentCurrentTime does no input checking
    //
    //-----------------------------------------------------------------------------------------
    MdsIntermediary setAdjustedAgentCurrentTime(long dateTimeAdjustmentVersusFhir) {
        // On the first call the adjusted time starts as the current wall-clock TimeStruct itself,
        // not a copy. On later calls it builds on the previous adjusted value, so repeated
        // adjustments add up.
        adjustedPhdCurrentWallClockTime = adjustedPhdCurrentWallClockTime == null ? phdCurrentWallClockTime : adjustedPhdCurrentWallClockTime;
        if (isHasAbsoluteTime()) {
            // Only absolute time is shifted, by ten times the adjustment on the epoch value. For
            // example, epoch E with adjustment 5 gives E + 50, and a second call with 5 gives E +
            // 100. Base-offset time is left as the shared TimeStruct.
            adjustedPhdCurrentWallClockTime = TimeStruct.getTimeStructFromEpochNoOffset(adjustedPhdCurrentWallClockTime.getEpoch() + 10 * dateTimeAdjustmentVersusFhir);
        }
        return this;
    }

    TimeStruct getAdjustedPhdCurrentWallClockTime() {
        // Null until setAdjustedAgentCurrentTime has run with a wall-clock time present.
        return adjustedPhdCurrentWallClockTime;
    }
}
