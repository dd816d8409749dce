/*
 * Declares the Room database that holds Event rows at schema version 1. Room generates the
 * EventDao returned by statsDao.
 */
package com.pelririx.android.stats.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import prefs.EventDao
import events.payload.Event

/**
 * Main database description.
 */
@Database(
    entities = [Event::class],
    version = 1
)
internal abstract class StatsDatabase : RoomDatabase() {
    abstract fun statsDao(): EventDao
}
