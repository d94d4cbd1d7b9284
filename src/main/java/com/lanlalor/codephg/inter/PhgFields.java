/*
 * Holds the gateway values that PhgDeviceCreator turns into a Device resource: unset strings are
 * empty and optional numbers carry has-flags. The time-sync, accuracy and Bluetooth setters check
 * their input and throw IllegalArgumentException before changing anything, while the string
 * setters accept any value. Most setters return this so calls can be chained. Certified device
 * types are packed from a Tcode and a type value, and enum ordinals become output codes, so the
 * constant order in both enums is part of the output.
 */
package com.lanlalor.codephg.inter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A packed structure for storing PHG device information
 */
public final class PhgFields
{

    /**
     * The two values setRegulationStatus is expected to take. The field starts at UNREGULATED but
     * counts as set only after that setter runs.
     */
    public static final int REGULATED = 0;          // !< Device is regulated
    public static final int UNREGULATED = 0x8000;   // !< Device is unregulated

    private long systemId;                          // !< The system ID of the gateway
    private ArrayList<Integer> certifiedDeviceTypes = new ArrayList<>();            // !< ArrayList of the certified PHD specializations Revised type
    private ArrayList<HfsCapability> certifiedHfsTypes = new ArrayList<>();         // !< ArrayList of the certified HFS specializations Revised type
    private ArrayList<SpecializationStruct> specializationStructs = new ArrayList<>();  // !< ArrayList of partition 8 specialization entries
    /**
     * Default code used when setTimeSyncProtocol is never called; PhgDeviceCreator always emits
     * it.
     */
    private long timeSyncProtocol = Mdc.get32BitCode(8, 7936);       // !< MDC term encoded as long
    private int regulationStatus = UNREGULATED;     // !< Regulation status (Regulated or unregulated)
    private boolean hasRequlationStatus = false;    // !< True if there is a regulation status
    private long timeSyncAccuracy = 0;              // !< Sync accuracy
    private boolean hasTimeSyncAccuracy = false;    // !< True if there is a sync accuracy
    private String bluetoothAddress = "";           // !< The bluetooth address as a string
    private String continuaVersion = "";            // !< The Continua early deployment guidelines version
    private String serialNumber = "";               // !< The gatway serial number
    private String partNumber = "";                 // !< The gatway part number
    private String firmwareVersion = "";            // !< The gatway firmware version
    private String hardwareVersion = "";            // !< The gatway hardware version
    private String softwareVersion = "";            // !< The gatway software version
    private String manufacturerName = "";           // !< The gatway manufacturer name
    private String modelNumber = "";                // !< The gatway model name
    private String protocolVersion = "";            // !< The gatway protocol version (e.g., ISO/IEEE 11073 PHD)


    public PhgFields(long systemId)
    {
        this.systemId = systemId;
        this.hasSystemId = true;
    }


    /**
     * Returns a string representation of the system id.
     * @return System id string
     */
    public String getSystemId()
    {
        // %016X zero-pads to 16 upper-case digits and prints a negative long as its unsigned
        // 64-bit pattern, so the result is always 16 characters; 255 gives "00000000000000FF".
        // PhgDeviceCreator relies on this length.
        return String.format("%016X", systemId);
    }

    /**
     * Adds a PHD device type to the list of certified types
     * @param tcode The connection technology
     * @param tcodeType The Continua 1.0 code for this connection technology
     */
    public void addCertifiedDeviceType(Tcode tcode, int tcodeType)
    {
        // Packs both values as ordinal × 8192 + tcodeType − 4096. For example, BLUETOOTH (ordinal
        // 2) with 4103 gives 16384 + 4103 − 4096 = 16391. Duplicates are kept.
        certifiedDeviceTypes.add(tcode.ordinal()* 8192 + tcodeType - 4096);

    }

    public void clearCertifiedDeviceTypes()
    {
        certifiedDeviceTypes.clear();
    }

    /**
     * Returns a read-only view, so changes must go through the add and clear methods; the view
     * still reflects later additions.
     */
    public List<Integer> getCertifiedDeviceTypesList()
    {
        return Collections.unmodifiableList(certifiedDeviceTypes);
    }

    public void addCertifiedHealthAndFitnessType(PhgFields.HfsCapability hfsCapability)
    {
        certifiedHfsTypes.add(hfsCapability);
    }

    public void clearCertifiedHealthAndFitnessTypes()
    {
        certifiedHfsTypes.clear();
    }

    public List<PhgFields.HfsCapability> getCertifiedHealthAndFitnessTypesList()
    {
        return Collections.unmodifiableList(certifiedHfsTypes);
    }

    public PhgFields addSpecializationStruct(SpecializationStruct struct)
    {
        specializationStructs.add(struct);

        return this;
    }

    public PhgFields clearSpecializationStructs()
    {
        specializationStructs.clear();

        return this;
    }


    public PhgFields setTimeSyncProtocol(long mdcCode) throws IllegalArgumentException
    {
        // Values below 65536 are refused; 65536 itself is accepted.
        if (mdcCode < 65536L)
        {
            throw new IllegalArgumentException("Input value was an illegal 32-bit MDC nomenclature code");
        }
        // Keeps only the low 32 bits, so 0x100010000 is stored as 0x10000.
        this.timeSyncProtocol = mdcCode & 0xFFFFFFFFL;
        return this;
    }

    public PhgFields setTimeSyncAccuracy(long accuracy) throws IllegalArgumentException
    {
        // Zero and negative values are rejected, leaving the accuracy and its flag unchanged.
        if (accuracy <= 0)
        {
            throw new IllegalArgumentException("Input value was less than or equal to 0");
        }
        this.timeSyncAccuracy = accuracy;
        this.hasTimeSyncAccuracy = true;

        return this;
    }

    public PhgFields setBluetoothAddress(String bluetoothAddress) throws IllegalArgumentException
    {
        // A null argument fails here with NullPointerException. Any length other than 17, six
        // pairs joined by colons, is refused before parsing.
        if (bluetoothAddress.length() != 17)
        {
            throw new IllegalArgumentException("Input string has incorrect length");
        }
        try
        {
            // 12 hex digits do not fit into an int
            Long.parseLong(bluetoothAddress.replace(":", ""), 16);
            // Assigned only after parsing succeeds, so a rejected address leaves the previous
            // value. The string is kept as given, colons included.
            this.bluetoothAddress = bluetoothAddress;
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Input string is not a vlaid HEX string " + e.getMessage());
        }
        return this;
    }

    public String getBluetoothAddress()
    {
        return bluetoothAddress;
    }

    public String getContinuaVersion()
    {
        return continuaVersion;
    }

    public String getFirmwareRevisionNumber()
    {
        return firmwareVersion;
    }

    public String getHardwareRevisionNumber()
    {
        return hardwareVersion;
    }

    public String getManufacturerName()
    {
        return manufacturerName;
    }

    public String getModelNumber()
    {
        return modelNumber;
    }

    public String getPartNumber()
    {
        return partNumber;
    }

    public String getProtocolRevisionNumber()
    {
        return protocolVersion;
    }

    public int getRegulationStatus()
    {
        return regulationStatus;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getSoftwareRevisionNumber()
    {
        return softwareVersion;
    }

    /**
     * Unlike the other list getters, returns the backing list itself, so a caller's changes affect
     * later device creation.
     */
    public ArrayList<SpecializationStruct> getSpecializationStructs()
    {
        return specializationStructs;
    }

    public long getSystemIdAsLong()
    {
        return systemId;
    }

    public long getTimeSyncAccuracy()
    {
        return timeSyncAccuracy;
    }

    public long getTimeSyncProtocol()
    {
        return timeSyncProtocol;
    }

    public boolean isHasRequlationStatus()
    {
        return hasRequlationStatus;
    }

    public boolean isHasTimeSyncAccuracy()
    {
        return hasTimeSyncAccuracy;
    }

    public void setContinuaVersion(String continuaVersion)
    {
        this.continuaVersion = continuaVersion;
    }

    public PhgFields setFirmwareRevisionNumber(String firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    public PhgFields setHardwareRevisionNumber(String hardwareVersion)
    {
        this.hardwareVersion = hardwareVersion;
        return this;
    }

    public PhgFields setManufacturerName(String manufacturerName)
    {
        this.manufacturerName = manufacturerName;
        return this;
    }

    public PhgFields setModelNumber(String modelNumber)
    {
        this.modelNumber = modelNumber;
        return this;
    }

    public PhgFields setPartNumber(String partNumber)
    {
        this.partNumber = partNumber;
        return this;
    }

    public PhgFields setProtocolRevisionNumber(String protocolVersion)
    {
        this.protocolVersion = protocolVersion;
        return this;
    }

    /**
     * Also sets the has-flag, so even storing REGULATED (0) makes PhgDeviceCreator emit the
     * regulation property.
     */
    public void setRegulationStatus(int regulationStatus)
    {
        this.regulationStatus = regulationStatus;
        this.hasRequlationStatus = true;
    }

    public PhgFields setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
        return this;
    }

    public PhgFields setSoftwareRevisionNumber(String softwareVersion)
    {
        this.softwareVersion = softwareVersion;
        return this;
    }
    /**
     * PhgDeviceCreator uses each ordinal as a code, so existing constants must keep their order.
     */
    public enum HfsCapability
    {
        OBS_UPLOAD_SOAP,
        CONSENT_ENABLED_SOAP,
        CAPABILITES,
        OBS_UPLOAD_HDATA,
        CONSENT_ENABLED_HDATA,
        QUESTIONNAIRE,
        APS,
        OBS_UPLOAD_FHIR;

        /**
         * Indexed by ordinal in getNameString, so it needs one name per constant in the same
         * order. A constant past the array's end would throw ArrayIndexOutOfBoundsException there.
         */
        private String[] HFS_CAPABILITIES_NAMES =  {
                "observation-upload-soap",
                "consent-enabled-soap",
                "capability-exchange",
                "observation-upload-hdata",
                "consent-enabled-hdata",
                "questionnaire",
                "aps",
                "observation-upload-fhir"};

        public String getNameString()
        {
            return HFS_CAPABILITIES_NAMES[this.ordinal()];
        }
    }

    /**
     * Ordinals feed the packing in addCertifiedDeviceType and the regulation code in
     * PhgDeviceCreator, so reordering changes the emitted codes.
     */
    public enum Tcode
    {
        CONTINUA10,
        USB,
        BLUETOOTH,
        ZIGBEE,
        BTLE
    }

    private boolean hasSystemId;
}
