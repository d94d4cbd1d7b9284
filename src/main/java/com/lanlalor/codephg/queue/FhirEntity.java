package com.lanlalor.codephg.queue;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity
public class FhirEntity {
    /**
     * An id of 0 means the row is not stored yet, because the insert turns 0 into NULL and SQLite
     * then assigns the id.
     */
    @PrimaryKey (autoGenerate = true)
    private final long id;

    private final String bundle;

    private final String measurementIds;
    private final String duplicateFilterId;

    public FhirEntity(long id, String bundle, String measurementIds, String duplicateFilterId){
        this.id = id;
        this.bundle = bundle;
        this.measurementIds = measurementIds;
        this.duplicateFilterId = duplicateFilterId;
    }

    @Ignore
    public FhirEntity(String bundle, String measurementIds, String duplicateFilterId){
        this(0L, bundle, measurementIds, duplicateFilterId);
    }

    public String getBundle() {
        return bundle;
    }

    public String getDuplicateFilterId() {
        return duplicateFilterId;
    }

    public long getId() {
        return id;
    }

    public String getMeasurementIds() {
        return measurementIds;
    }
}
