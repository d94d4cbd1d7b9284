/*
 * Declares the Room database at schema version 1, holding the FhirEntity table and handing out its
 * DAO.
 */
package com.lanlalor.codephg.queue;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {FhirEntity.class}, version = 1)
public abstract class FhirDatabase extends RoomDatabase{
    public abstract FhirDao fhirDao();
}
