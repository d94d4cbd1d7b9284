/*
 * Builds a FHIR Device resource for a gateway from the values held in a PhgFields object. The
 * constructor does all the work in one pass, so the resource reflects the fields as they were at
 * construction, and getDevice then returns that same instance. Optional string fields are added
 * only when non-empty, and optional numbers only when their has-flag is set. The system
 * identifier, type and time-sync protocol property are added every time.
 */
package com.lanlalor.codephg.inter;

import com.lanlalor.codephg.fhir.Asn1ToHL7;
import com.lanlalor.codephg.fhir.CodeableConcept;
import com.lanlalor.codephg.fhir.Device;
import com.lanlalor.codephg.fhir.Identifier;
import com.lanlalor.codephg.fhir.Meta;
import com.lanlalor.codephg.fhir.Property;
import com.lanlalor.codephg.fhir.Quantity;
import com.lanlalor.codephg.fhir.Specialization;
import com.lanlalor.codephg.fhir.Version;

import java.util.ArrayList;

/**
 * Creates the PHG Device resource.
 */

public class PhgDeviceCreator
{
    /**
     * Built once by the constructor and never rebuilt, so every caller of getDevice shares this
     * object.
     */
    private Device device;          //!< The PHG resource

    PhgDeviceCreator(PhgFields phgFields)
    {
        populatePhgDevice(phgFields);
    }

    /**
     * Populates the PHG Device resource
     * @param phgFields The gateway fields which are to be used to populate the device
     */
    private void populatePhgDevice(PhgFields phgFields)
    {
        device = new Device();

        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhgDevice");
        device.setMeta(meta);

        // getSystemId always yields 16 hex digits, so eight two-character slices cover it exactly.
        // For 0x0123456789ABCDEF the loop builds "01-23-45-67-89-AB-CD-EF-".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 8; i++)
        {
            stringBuilder.append(phgFields.getSystemId(), 2*i, 2*i + 2).append("-");
        }
        String sysIdString = stringBuilder.toString();
        // Drops the dash left after the last pair, giving "01-23-45-67-89-AB-CD-EF". The loop
        // always appends a dash, so the string is never empty here.
        sysIdString = sysIdString.substring(0, sysIdString.length() - 1);
        Identifier identifier = new Identifier();
        identifier.setType(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers", "SYSID", "System Identifier",  null));
        identifier.setSystem("urn:oid:1.2.840.10004.1.1.1.0.0.1.0.0.1.2680");
        identifier.setValue(sysIdString);
        device.addIdentifier(identifier);

        // setBluetoothAddress stores only a 17-character string that parses as hex, so an empty
        // value here means no address was set.
        if (!phgFields.getBluetoothAddress().isEmpty())
        {
            identifier = new Identifier();
            identifier.setType(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers", "BTMAC", "Bluetooth Address",  null));
            // An address stored as "00:1A:7D:DA:71:13" is written as "00-1A-7D-DA-71-13". Unlike
            // the system identifier, no system is set on this identifier.
            identifier.setValue(phgFields.getBluetoothAddress().replace(":", "-"));
            device.addIdentifier(identifier);
        }

        device.setLogicalId("urn:oid:1.2.3.1");

        device.setType(CodeableConcept.createCodeableConcept("urn:iso:std:iso:11073:10101", String.valueOf(Mdc.get32BitCode(8, 7693)),  "MDC_MOC_VMS_MDS_AHD", "MDC_MOC_VMS_MDS_AHD: Continua compliant Gateway"));

        /*
           Fill in all the fields that are populated
        */
        if (!phgFields.getManufacturerName().isEmpty())
        {
            device.setManufacturer(phgFields.getManufacturerName());
        }
        if (!phgFields.getModelNumber().isEmpty())
        {
            device.setModelNumber(phgFields.getModelNumber());
        }
        if (!phgFields.getSerialNumber().isEmpty())
        {
            device.setSerialNumber(phgFields.getSerialNumber());
        }
        if (!phgFields.getPartNumber().isEmpty())
        {
            device.setPartNumber(phgFields.getPartNumber());
        }

        // Entries are collected locally and attached only if at least one exists, so a gateway
        // with no version strings gets no versions element. They keep the order firmware,
        // software, hardware, protocol, Continua.
        ArrayList<Version> versions = new ArrayList<>();
        if (!phgFields.getFirmwareRevisionNumber().isEmpty())
        {
            Version version = new Version();
            version.setValue(phgFields.getFirmwareRevisionNumber());
            version.setType(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(8, 7688)));
            versions.add(version);
        }

        if (!phgFields.getSoftwareRevisionNumber().isEmpty())
        {
            Version version = new Version();
            version.setValue(phgFields.getSoftwareRevisionNumber());
            version.setType(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(8, 7687)));
            versions.add(version);
        }
        if (!phgFields.getHardwareRevisionNumber().isEmpty())
        {
            Version version = new Version();
            version.setValue(phgFields.getHardwareRevisionNumber());
            version.setType(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(8, 7686)));
            versions.add(version);
        }
        if (!phgFields.getProtocolRevisionNumber().isEmpty())
        {
            Version version = new Version();
            version.setValue(phgFields.getProtocolRevisionNumber());
            version.setType(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(8, 7689)));
            versions.add(version);
        }

        if (!phgFields.getContinuaVersion().isEmpty())
        {
            Version version = new Version();
            version.setValue(phgFields.getContinuaVersion());
            version.setType(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(8, 8064)));
            versions.add(version);
        }

        if (!versions.isEmpty()) { device.setVersions(versions); }

        // Each stored integer is written in decimal. For example, 16391 from
        // addCertifiedDeviceType(BLUETOOTH, 4103) becomes "16391".
        if (!phgFields.getCertifiedDeviceTypesList().isEmpty())
        {
            ArrayList<String> eListPhd = new ArrayList<>();
            for (Integer cert: phgFields.getCertifiedDeviceTypesList())
            {
                eListPhd.add(String.valueOf(cert.intValue()));
            }
            device.addProperty(Property.createValueCodedListProperty(Mdc.get32BitCode(8, 8065), eListPhd, "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaPHD"));
        }

        if (!phgFields.getCertifiedHealthAndFitnessTypesList().isEmpty())
        {
            ArrayList<String> eListHfs = new ArrayList<>();
            for (PhgFields.HfsCapability cert: phgFields.getCertifiedHealthAndFitnessTypesList())
            {
                // The code is the enum ordinal, so the order of constants in HfsCapability decides
                // what is sent; OBS_UPLOAD_FHIR gives "7".
                eListHfs.add(String.valueOf(cert.ordinal()));
            }
            device.addProperty(Property.createValueCodedListProperty(Mdc.get32BitCode(8, 8067), eListHfs, "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaHFS"));
        }

        // Added only after setRegulationStatus has been called; the default UNREGULATED value
        // alone produces no property.
        if (phgFields.isHasRequlationStatus())
        {
            String code = Asn1ToHL7.createVocab(PhgFields.Tcode.CONTINUA10.ordinal(), 8, 8066);
            // The boolean is sent as "Y" or "N" in the v2-0136 system, and it also selects the
            // description text.
            boolean value = Asn1ToHL7.getBitSetting(0, phgFields.getRegulationStatus(), false);

            Property property = new Property();
            property.setType(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7", code, Asn1ToHL7.getASN1Name(code), null));
            property.addValueCode(CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/v2-0136", value?"Y":"N", null, Asn1ToHL7.getASN1Description(value, code)));
            device.addProperty(property);
        }

        // Added with no flag check, so every device carries this property. It holds the default
        // code from PhgFields unless setTimeSyncProtocol replaced it.
        long oid = phgFields.getTimeSyncProtocol();
        device.addProperty(Property.createMdcValueCodedProperty(Mdc.get32BitCode(1, 2684), oid));

        if (phgFields.isHasTimeSyncAccuracy())
        {
            Property property = new Property();
            property.setType(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(1, 2685)));
            Quantity quantity = new Quantity();
            // The accuracy becomes the mantissa with exponent 0, so a stored 100 is sent as 100 in
            // the units from Mdc.getUnitsAsUCUMString(2195).
            quantity.setValue(new MderFloat(0, phgFields.getTimeSyncAccuracy(), MderFloat.MderFloatType.DFLOAT));
            quantity.setCode(Mdc.getUnitsAsUCUMString(2195));
            quantity.setSystem("http://unitsofmeasure.org");
            property.addQuantity(quantity);
            device.addProperty(property);
        }

        // Each struct gives one Specialization in list order. Its version is written in decimal
        // only when the struct reports having one.
        if (!phgFields.getSpecializationStructs().isEmpty())
        {
            ArrayList<Specialization> specializationList = new ArrayList<>();
            for (SpecializationStruct tempStruct: phgFields.getSpecializationStructs())
            {
                Specialization specialization = new Specialization();
                specialization.setSystemType(CodeableConcept.createMdcCodeableConcept(tempStruct.getSpecialization()));
                if (tempStruct.isHasVersion())
                {
                    specialization.setVersion(String.valueOf(tempStruct.getVersion()));
                }
                specializationList.add(specialization);
            }
            device.setSpecializations(specializationList);
        }
    }

    public Device getDevice()
    {
        return device;
    }
}
