/*
 * Builds a FHIR Patient from a PatientIdentity. The constructor creates the Patient and then fills
 * it in three steps: a fixed logical id and the PHD patient profile in Meta, one identifier, and a
 * name and birth date when the identity carries a name. createIdentifier is static, so it can
 * produce the same Identifier without building a Patient. getPatient returns the instance the
 * constructor filled.
 */
package com.lanlalor.codephg.inter;

import com.lanlalor.codephg.fhir.CodeableConcept;
import com.lanlalor.codephg.fhir.DateTime;
import com.lanlalor.codephg.fhir.HumanName;
import com.lanlalor.codephg.fhir.Identifier;
import com.lanlalor.codephg.fhir.Meta;
import com.lanlalor.codephg.fhir.Patient;
import com.lanlalor.codephg.patient.PatientIdentity;

public class PatientCreator {
    private Patient patient;

    PatientCreator(PatientIdentity patientInfo) {
        patient = new Patient();

        generateBasics();
        addIdentifier(patientInfo);
        addDemographics(patientInfo);
    }

    private void generateBasics() {
        patient.setLogicalId("urn:oid:1.2.3.0");

        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdPatient");
        patient.setMeta(meta);
    }

    private void addIdentifier(PatientIdentity patientInfo) {
        patient.addIdentifier(createIdentifier(patientInfo));
    }

    private void addDemographics(PatientIdentity patientInfo) {
        // A null identity or a missing name skips both the name and the birth date, so no birth
        // date is set without a name.
        if (patientInfo != null && patientInfo.getName() != null) {
            HumanName name = new HumanName();
            boolean isEntered = false;

            if (patientInfo.getName().getFamily() != null && !patientInfo.getName().getFamily().isEmpty()) {
                name.setFamily(patientInfo.getName().getFamily());
                isEntered = true;
            }
            for (String s : patientInfo.getName().getGiven()) {
                if (s != null && !s.isEmpty()) {
                    name.addGiven(s);
                    isEntered = true;
                }
            }
            // The name is attached only if the family name or at least one given name is
            // non-empty, so an empty HumanName is never added.
            if (isEntered) this.patient.addName(name);
            this.patient.setBirthDate(DateTime.deSerialize(patientInfo.getBirthDate()));
        }
    }

    static Identifier createIdentifier(PatientIdentity patientInfo) {
        Identifier id = new Identifier();
        String identifierCode = "";
        String displayString = "";

        // The medical-record branch runs only for a non-null identity whose institution id is
        // non-empty and is not the v2-0004 system URL. Everything else falls back to the
        // unknown-patient identifier.
        if (patientInfo != null
                && !patientInfo.getIdentifier().getInstitutionId().equals("http://terminology.hl7.org/CodeSystem/v2-0004")
                && !patientInfo.getIdentifier().getInstitutionId().isEmpty()) {
            String patientInstitution = "";
            // For example, type "ISO" with id "1.2.3" yields system "urn:oid:1.2.3". An
            // unrecognized type leaves the id unprefixed.
            patientInstitution = (patientInfo.getIdentifier().getInstitutionIdType().equals("ISO"))
                    ? "urn:oid:" : (patientInfo.getIdentifier().getInstitutionIdType().equals("GUID"))
                    ? "urn:uuid:" : "";
            patientInstitution += patientInfo.getIdentifier().getInstitutionId();

            id.setSystem(patientInstitution);
            // An empty patient id leaves the value unset, although the system and the MR type are
            // still set.
            if (!patientInfo.getIdentifier().getPatientId().isEmpty()) {
                id.setValue(patientInfo.getIdentifier().getPatientId());
            }
            identifierCode = "MR";
            displayString = "Medical record number";
        } else {
            identifierCode = "U";
            id.setValue("U");
            id.setSystem("http://terminology.hl7.org/CodeSystem/v2-0004");
            displayString = "Unknown Patient Type";
        }
        id.setType(CodeableConcept.createCodeableConcept(
                "http://terminology.hl7.org/CodeSystem/v2-0203",
                identifierCode,
                "",
                displayString));

        return id;
    }

    Patient getPatient() {
        return patient;
    }
}
