/*
 * Holds five package-visible identifier strings, each starting empty, with no behavior.
 */
package com.lanlalor.codephg.inter;

public class ObservationInfo {

    String patientLogicalId = "";
    String phgLogicalId = "";
    String phdLogicalId = "";
    String patientIdentifier = "";
    String phdDeviceIdentifier = "";
}
