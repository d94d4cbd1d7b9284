/*
 * Holds an immutable value that FhirStore passes in and out: bundle text, a set of measurement ids
 * and a duplicate filter id.
 */
package com.lanlalor.codephg.queue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class QueuedBundle {
    private final String bundle;
    private final Set<String> measurementIds;
    private final String duplicateFilterId;

    /**
     * Copies the id set, so a null set throws NullPointerException and later changes to the
     * caller's set have no effect; the getter returns a read-only view of the copy.
     */
    public QueuedBundle(String bundle, Set<String> measurementIds, String duplicateFilterId) {
        this.bundle = bundle;
        this.measurementIds = new HashSet<>(measurementIds);
        this.duplicateFilterId = duplicateFilterId;
    }

    public Set<String> getMeasurementIds() {
        return Collections.unmodifiableSet(measurementIds);
    }

    public String getBundle() {
        return bundle;
    }

    public String getDuplicateFilterId() {
        return duplicateFilterId;
    }
}
