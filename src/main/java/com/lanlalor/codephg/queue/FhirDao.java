/*
 * Defines Room data access for a first-in, first-out queue stored in table FhirEntity, where the
 * lowest id is the oldest entry.
 */
package com.lanlalor.codephg.queue;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FhirDao {
    @Insert
    void insert(FhirEntity entry);

    /**
     * The subquery picks the lowest id, which is the same row that selectFirst returns. On an
     * empty table nothing is deleted.
     */
    @Query("DELETE FROM FhirEntity WHERE id IN (SELECT id FROM FhirEntity ORDER BY id ASC LIMIT 1)")
    void deleteFirst();

    @Query("DELETE FROM FhirEntity")
    void deleteAll();

    @Query("SELECT * FROM FhirEntity ORDER BY id ASC LIMIT 1")
    FhirEntity selectFirst();

    @Query("SELECT * FROM FhirEntity")
    List<FhirEntity> selectAll();
}
