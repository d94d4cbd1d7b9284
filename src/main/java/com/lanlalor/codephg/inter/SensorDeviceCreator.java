package com.lanlalor.codephg.inter;

import com.lanlalor.codephg.fhir.Asn1ToHL7;
import com.lanlalor.codephg.fhir.CodeableConcept;
import com.lanlalor.codephg.fhir.Device;
import com.lanlalor.codephg.fhir.Identifier;
import com.lanlalor.codephg.fhir.Meta;
import com.lanlalor.codephg.fhir.Property;
import com.lanlalor.codephg.fhir.Quantity;
import com.lanlalor.codephg.fhir.RegCertDataList;
import com.lanlalor.codephg.fhir.Version;

import java.util.ArrayList;

/**
 * A class to create FHIR R4 Device Resources of type
 * {@link com.lanlalor.codephg.fhir.Device }
 * for a {@link com.lanlalor.codephg.controller.indicator.HealthIndicator HealthIndicator}
 */
public class SensorDeviceCreator {

  /**Holds the {@link Device} object until {@link #getDevice()} is called*/
  private Device device;

  /**Creates a new SensorDeviceCreator that will populate the {@link #device}
   * field using the {@link com.lanlalor.codephg.inter.MdsIntermediary MDS}
   * object passed in as a param.
   * @param agentMdsIntermediary the source data to use to create the Device
   */
  SensorDeviceCreator(MdsIntermediary agentMdsIntermediary){
    populateAgentDevice(agentMdsIntermediary);
  }

  /**Populates the {@link #device} field using the {@link com.lanlalor.codephg.inter.MdsIntermediary MDS}
   * object passed in as a param.
   * @param mds the source data to use to create the Device
   */
  private void populateAgentDevice( MdsIntermediary mds){
    this.device = new Device();
    // With no specialization structs the device is returned bare, without meta, identifiers, type
    // or any property, so a Device is always produced but may be empty.
    if(mds.getSpecializationStructs().isEmpty()){
      return;
    }
    //set meta profile
    Meta deviceMeta = new Meta();
    deviceMeta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdDevice");
    this.device.setMeta(deviceMeta);
    // add identifiers
    //start add system identifier
    this.device.addIdentifier(getSystemIdIdentifier(mds));
    //end start add system identifier
    //start bluetooth address
    this.device.addIdentifier(getBluetoothAddressIdentifier(mds));
    //end bluetooth address
    //end add identifiers

    //set logical id urn:oid:1.2.3.2
    this.device.setLogicalId("urn:oid:1.2.3.2");
    // set type
    long typeCode = Mdc.get32BitCode(1, 37);
    CodeableConcept type = CodeableConcept
          .createCodeableConcept("urn:iso:std:iso:11073:10101", String.valueOf(typeCode), "MDC_MOC_VMS_MDS_SIMP", null);
    this.device.setType(type);
    // set manufacturer
    if(!mds.getManufacturerName().isEmpty()){
      this.device.setManufacturer(mds.getManufacturerName());
    }
    //set model number, serial numer, and part number
    if(!mds.getModelNumber().isEmpty()){
      this.device.setModelNumber(mds.getModelNumber());
    }
    if(!mds.getSerialNumber().isEmpty()){
      this.device.setSerialNumber(mds.getSerialNumber());
    }
    if(!mds.getPartNumber().isEmpty()){
      this.device.setPartNumber(mds.getPartNumber());
    }

    //set firmware revision
    if(!mds.getFirmwareRevisionNumber().isEmpty()){
      // Versions are added only for non-empty strings, in this order: firmware, software,
      // hardware, protocol, then Continua.
      Version version = new Version();
      version.setValue(mds.getFirmwareRevisionNumber());
      long versionTypeCode = Mdc.get32BitCode(8, 7688);
      version.setType( CodeableConcept.createMdcCodeableConcept(versionTypeCode));
      this.device.addVersion(version);
    }

    //set software revision
    if(!mds.getSoftwareRevisionNumber().isEmpty()){
      Version version = new Version();
      version.setValue(mds.getSoftwareRevisionNumber());
      long versionTypeCode = Mdc.get32BitCode(8, 7687);
      version.setType( CodeableConcept.createMdcCodeableConcept(versionTypeCode));
      this.device.addVersion(version);
    }

    //set Hardware revision
    if(!mds.getHardwareRevisionNumber().isEmpty()){
      Version version = new Version();
      version.setValue(mds.getHardwareRevisionNumber());
      long versionTypeCode = Mdc.get32BitCode(8, 7686);
      version.setType( CodeableConcept.createMdcCodeableConcept(versionTypeCode));
      this.device.addVersion(version);
    }

    //set protocol revision
    if(!mds.getProtocolRevisionNumber().isEmpty()){
      Version version = new Version();
      version.setValue(mds.getProtocolRevisionNumber());
      long versionTypeCode = Mdc.get32BitCode(8, 7689);
      version.setType( CodeableConcept.createMdcCodeableConcept(versionTypeCode));
      this.device.addVersion(version);
    }

    /*start REgCert data list*/
    try {
      // If the list cannot be parsed, the IllegalArgumentException skips every regulatory and
      // certification entry; anything added before the throw stays on the device.
      RegCertDataList dataList = new RegCertDataList(mds.getRegCertDataList());


      //set continua version
      if(!dataList.getContinuaVersion().isEmpty()){
        Version version = new Version();
        version.setValue(dataList.getContinuaVersion());
        long versionTypeCode = Mdc.get32BitCode(8, 8064);
        version.setType( CodeableConcept.createMdcCodeableConcept(versionTypeCode));
        this.device.addVersion(version);
      }
      //end set continua version

      //start certification data list
      if(!dataList.getPhdCertifications().isEmpty()){
        ArrayList<String> certList = new ArrayList<>();
        //convert each of the elements to a String with the integer value of the cert
        for(int cert: dataList.getPhdCertifications()){
          // Each certification int becomes its decimal string, e.g. 3 becomes "3".
          certList.add(String.valueOf(cert));
        }
        Property certs = Property.createValueCodedListProperty(
              Mdc.get32BitCode(8, 8065), certList, "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaPHD");
        this.device.addProperty(certs);

      }

      // set regulation status, it is first bit is available
      if(dataList.getRegulationStatus() != -1){
        // A regulation status of -1 means absent. Only bit 0 is read, and it is reported as Y or
        // N.
        String asn1code = Asn1ToHL7.createVocab(0,8,8066);
        boolean regulationStatAvailable = Asn1ToHL7.getBitSetting(0, dataList.getRegulationStatus(), false);

        Property p = new Property();

        p.setType(CodeableConcept
              .createCodeableConcept(
                    "http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7",
                    asn1code,
                    Asn1ToHL7.getASN1Name(asn1code),
                    null));
        p.addValueCode(CodeableConcept
              .createCodeableConcept(
                    "http://terminology.hl7.org/CodeSystem/v2-0136",
                    regulationStatAvailable? "Y": "N",
                    null,
                    Asn1ToHL7.getASN1Description(regulationStatAvailable, asn1code)));
        this.device.addProperty(p);

      }
      //end: set regulation status, it is first bit is available


    } catch (IllegalArgumentException illegalArgumentException) {
      //no data list, or unparseable data list
    }
    /*end REgCert data list*/

    /*begin Agents time sync properties*/
    //set PHD dateTimeSrcType --time source type
    long timeSrcType;
    //if the time capabilities have any of the bits in 0xE4 set, use the time sync protocol
    //from the attributes, otherwise set to MDC_TIME_SYNC_OTHER
    if(mds.isHasTimeCapabilities() && (mds.getTimeCapabilities() & 0xE4) != 0) {
      // The mask 0xE4 tests bits 2, 5, 6 and 7. Without time capabilities, or with none of those
      // bits, the fixed MDC code below is used instead.
      timeSrcType = mds.getTimeSyncProtocol();
    } else {
      //assume agent has wall clock time, unknow timeSrc; MDC_TIME_SYNC_OTHER 32 bit code
      timeSrcType = Mdc.get32BitCode(8,7936);
    }
    // This time source property is always added, whether or not the agent reports time
    // capabilities.
    Property timeSrcProperty = Property.createMdcValueCodedProperty(Mdc.get32BitCode(1, 2684), timeSrcType);
    this.device.addProperty(timeSrcProperty);

    //set accuracy
    if(mds.isHasTimeSyncAccuracy()){
      Property p = new Property();
      p.setType(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(1,2685)));
      Quantity quant = new Quantity();
      // Exponent 0 keeps the raw accuracy as the value. Unit code 2195 is shared by all the time
      // resolution quantities below.
      quant.setValue(new MderFloat(0, mds.getTimeSyncAccuracy(), MderFloat.MderFloatType.DFLOAT));
      quant.setCode(Mdc.getUnitsAsUCUMString(2195));
      quant.setSystem("http://unitsofmeasure.org");
      p.addQuantity(quant);
      this.device.addProperty(p);
    }
    //end set accuracy

    //set time capabilities
    if(mds.isHasTimeCapabilities()){
      // loop over time capabilities
      for(int bitPosition = 0; bitPosition < 16; bitPosition++){
        // Only bits 0 to 15 are examined. Only set bits yield a property, so the value is always
        // "Y", and clear bits add nothing.
        boolean has = Asn1ToHL7.getBitSetting(bitPosition, mds.getTimeCapabilities(), false);
        if(has){
          Property p = new Property();
          //set the type of capability being set
          String asn1 = Asn1ToHL7.createVocab(bitPosition, 1, 2683);
          p.setType(CodeableConcept.createCodeableConcept("http://hl7.org/fhir/uv/phd/CodeSystem/ASN1ToHL7",
                asn1, Asn1ToHL7.getASN1Name(asn1), null));
          //set the capability value to indicate its setting
          p.addValueCode(CodeableConcept
                .createCodeableConcept(
                      "http://terminology.hl7.org/CodeSystem/v2-0136",
                      "Y", //setting the bit, indicates it has the functionality
                      null,
                      Asn1ToHL7.getASN1Description(has, asn1)));
          //add prop
          this.device.addProperty(p);
        }
      }
    }

    //set wall clock time resolution
    if(mds.isHasWallClockTimeResolution()){
      //based on the resolution capability set, add the time resolution
      String mdcName;
      // Bit 8 chooses between the two names. It is tested even when isHasTimeCapabilities is
      // false.
      if((mds.getTimeCapabilities() & 0x100) != 0) {
        mdcName = "MDC_TIME_RES_BO";
      } else {
        mdcName = "MDC_TIME_RES_ABS";
      }

      Property timeProp = new Property();
      Long mdcCode = Mdc.get32BitCodeFromReferenceId(mdcName);
      // If the reference id is not found, the wall clock resolution is dropped without notice.
      if(mdcCode != null) {
        timeProp.setType(CodeableConcept.createMdcCodeableConcept(mdcCode.intValue()));
        Quantity quant = new Quantity();
        quant.setValue(new MderFloat(0, mds.getWallClockTimeResolution(), MderFloat.MderFloatType.DFLOAT));
        quant.setCode(Mdc.getUnitsAsUCUMString(2195));
        quant.setSystem("http://unitsofmeasure.org");
        timeProp.addQuantity(quant);
        this.device.addProperty(timeProp);
      }
    }

    //the sync reference (absolute time sync only) is not processed

    //set realtive time resolution
    if(mds.isHasRelativeTimeResolution()){
      Property relativeTimeProp = new Property();
      relativeTimeProp.setType(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(1, 2687)));
      Quantity quant = new Quantity();
      quant.setValue(new MderFloat(0, mds.getRelativeTimeResolution(), MderFloat.MderFloatType.DFLOAT));
      quant.setCode(Mdc.getUnitsAsUCUMString(2195));
      quant.setSystem("http://unitsofmeasure.org");
      relativeTimeProp.addQuantity(quant);
      this.device.addProperty(relativeTimeProp);
    }

    //set hi res relative time resolution
    if(mds.isHasHiResRelativeTimeResolution()){
      Property hiResRelativeTimeProp = new Property();
      hiResRelativeTimeProp.setType(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(1, 2688)));
      Quantity quant = new Quantity();
      quant.setValue(new MderFloat(0, mds.getHiResRelativeTimeResolution(), MderFloat.MderFloatType.DFLOAT));
      quant.setCode(Mdc.getUnitsAsUCUMString(2195));
      quant.setSystem("http://unitsofmeasure.org");
      hiResRelativeTimeProp.addQuantity(quant);
      this.device.addProperty(hiResRelativeTimeProp);
    }
    /*end times properties*/

    //set specialization
    if(!mds.getSpecializationStructs().isEmpty()){
      // This check always passes here because of the early return at the top.
      ArrayList<com.lanlalor.codephg.fhir.Specialization> specializationFhirList = new ArrayList<>();

      //for each specialization process and add it to the list
      for(SpecializationStruct spec : mds.getSpecializationStructs()){
        com.lanlalor.codephg.fhir.Specialization fhirSpecialization = new com.lanlalor.codephg.fhir.Specialization();
        fhirSpecialization.setSystemType(CodeableConcept.createMdcCodeableConcept(spec.getSpecialization()));
        if(spec.isHasVersion()) {
          // The version is written only when the struct says it has one; otherwise it is left
          // unset.
          fhirSpecialization.setVersion(String.valueOf(spec.getVersion()));
        }
        specializationFhirList.add(fhirSpecialization);
      }
      this.device.setSpecializations(specializationFhirList);
    }
  }

  /**
   * Returns null when the system id is empty. Otherwise the id must be hex text of at least 16
   * characters, or the append throws StringIndexOutOfBoundsException, and characters after the
   * 16th are dropped, e.g. "0011223344556677" becomes "00-11-22-33-44-55-66-77".
   */
  static Identifier getSystemIdIdentifier(MdsIntermediary agentMds){
    Identifier systemIdIdentifier = null;
    if(!agentMds.getSystemId().isEmpty()) {
      StringBuilder systemIdBuilder = new StringBuilder();
      //format the first 8 hex byte pairs of the system id, separated by dashes
      for(int i = 0; i < 8; i++){
        // s is twice the pair index, so pair 3 covers characters 6 up to 8.
        int s = i + i;
        int e = s + 2;
        systemIdBuilder.append(agentMds.getSystemId(), s, e).append("-");
      }
      //get rid of last dash
      String hexSystemId = systemIdBuilder.toString();
      // Each pair is followed by a dash, so one trailing dash is cut off.
      hexSystemId = hexSystemId.substring(0, hexSystemId.length() -1 );

      systemIdIdentifier = new Identifier();
      systemIdIdentifier.setType(CodeableConcept.createCodeableConcept(
            "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers",
            "SYSID", "System Identifier", null));
      systemIdIdentifier.setSystem("urn:oid:1.2.840.10004.1.1.1.0.0.1.0.0.1.2680");
      systemIdIdentifier.setValue(hexSystemId);
    }
    return systemIdIdentifier;
  }

  /**
   * Returns null when the Bluetooth address is empty.
   */
  static Identifier getBluetoothAddressIdentifier(MdsIntermediary agentMds){
    Identifier bluetoothAddrIdentifier = null;
    if(!agentMds.getBluetoothAddress().isEmpty()) {
      agentMds.getBluetoothAddress().replace(":","");

      bluetoothAddrIdentifier = new Identifier();
      bluetoothAddrIdentifier.setType(CodeableConcept.createCodeableConcept(
            "http://hl7.org/fhir/uv/phd/CodeSystem/ContinuaDeviceIdentifiers",
            "BTMAC", "Bluetooth Address", null));
      // Colons become dashes, e.g. "00:11:22:33:44:55" becomes "00-11-22-33-44-55"; the result of
      // the replace above is not kept.
      String address = agentMds.getBluetoothAddress().replace(":", "-");
      bluetoothAddrIdentifier.setSystem("http://hl7.org/fhir/sid/eui-48/bluetooth");
      bluetoothAddrIdentifier.setValue(address);
    }
    return bluetoothAddrIdentifier;
  }

  /**Provides a FHIR v4 Device representing the sensor agent whose data
   * messages have been passed to the {@link MdsIntermediary}
   * this SensorDeviceCreator was constructed with.
   * @return the Device
   */
  public Device getDevice(){
    // Returns the same instance on every call, never null; callers that change it change it for
    // all callers.
    return this.device;
  }
}
