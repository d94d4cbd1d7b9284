/*
 * Carries one serialized FHIR transaction bundle together with the DuplicateFilter it was built
 * against and the measurement ids it covers; only code in this package can create one, as
 * FhirBundleCreator does.
 */
package com.lanlalor.codephg.inter;

import java.util.Set;

public class FhirSendPackage {
    private String bundle;
    private DuplicateFilter duplicateFilter;
    private Set<String> measurementIds;

    FhirSendPackage(String bundle, DuplicateFilter duplicateFilter,
                    Set<String> measurementIds) {
        this.bundle = bundle;
        this.duplicateFilter = duplicateFilter;
        this.measurementIds = measurementIds;
    }

    public String getBundle() {
        return bundle;
    }

    public DuplicateFilter getDuplicateFilter() {
        return duplicateFilter;
    }

    public Set<String> getMeasurementIds() {
        return measurementIds;
    }
}
