/*
 * Implements PatientMapper by ignoring the candidate set and every lookup key. It always answers
 * with the one patient chosen beforehand through the constructor or setActivePatient.
 */
package com.lanlalor.codephg.patient;

import java.util.Set;

public class ActivePatientMapper implements PatientMapper {

    private PatientIdentity activePatient;

    public ActivePatientMapper(PatientIdentity activePatient) {
        this.activePatient = activePatient;
    }

    @Override
    public PatientIdentity getPatient(Set<PatientIdentity> patients, String systemId, String transportAddress, int personNumber) {
        // Returns null if null was passed to the constructor or to setActivePatient.
        return activePatient;
    }

    public void setActivePatient(PatientIdentity activePatient) {
        this.activePatient = activePatient;
    }

}
