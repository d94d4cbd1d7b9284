/*
 * Picks one patient from a set, using a system id, transport address and person number.
 */
package com.lanlalor.codephg.patient;

import java.util.Set;

public interface PatientMapper {

    PatientIdentity getPatient(Set<PatientIdentity> patients, String systemId, String transportAddress, int personNumber);

}
