/*
 * Holds the current patient set and a replaceable PatientMapper. It answers each lookup by passing
 * the set, together with the caller's three keys, to the mapper.
 */
package com.lanlalor.codephg.patient;

import java.util.HashSet;
import java.util.Set;

public class PatientIdentityService {

    private Set<PatientIdentity> patients;
    private PatientMapper mapper;

    /**
     * Keeps the given set itself, while setPatients stores a copy. Until setPatients is called,
     * changes to the caller's set are therefore seen by lookups.
     */
    public PatientIdentityService(Set<PatientIdentity> patients, PatientMapper mapper) {
        this.patients = patients;
        this.mapper = mapper;
    }

    public void setPatients(Set<PatientIdentity> patients) {
        this.patients = new HashSet<>(patients);
    }

    public PatientIdentity getPatient(String systemId, String transportAddress, int personNumber){
        return mapper.getPatient(patients, systemId, transportAddress, personNumber);
    }

    public void setMapper(PatientMapper mapper) {
        this.mapper = mapper;
    }
}
