/*
 * Room database for a single Event table. It builds the SQLite open helper around
 * StatsDatabaseOpenHelperDelegate, tracks invalidation for Event, clears the table, and lazily
 * creates one EventDaoImpl. Its static accessors let the delegate, which lives in another package,
 * read the inherited callback list and set the inherited database. The delegate's onOpen uses them
 * to attach the opened connection here.
 */
package com.pelririx.android.stats.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import prefs.EventDao;
import prefs.EventDaoImpl;
import prefs.StatsDatabaseOpenHelperDelegate;

public final class StatsDatabase_Impl extends StatsDatabase {
   /**
    * Volatile so the unlocked first check in statsDao sees a fully constructed DAO once another
    * thread has published it.
    */
   public volatile EventDaoImpl eventDao;

   /**
    * This accessor and the other eight list accessors all return the same inherited callback list.
    * They exist only so the delegate can iterate it.
    */
   public static List getDropCallbacks(StatsDatabase_Impl database) {
      return database.mCallbacks;
   }

   public static List getDropCallbacksForSize(StatsDatabase_Impl database) {
      return database.mCallbacks;
   }

   public static List getDropCallbacksForLoop(StatsDatabase_Impl database) {
      return database.mCallbacks;
   }

   public static List getCreateCallbacks(StatsDatabase_Impl database) {
      return database.mCallbacks;
   }

   public static List getCreateCallbacksForSize(StatsDatabase_Impl database) {
      return database.mCallbacks;
   }

   public static List getCreateCallbacksForLoop(StatsDatabase_Impl database) {
       return database.mCallbacks;
   }

   /**
    * Called from the delegate's onOpen before the invalidation tracker is initialised.
    */
   public static void setDatabase(StatsDatabase_Impl database, SupportSQLiteDatabase sqliteDatabase) {
      database.mDatabase = sqliteDatabase;
   }

   public static void initInvalidationTracker(StatsDatabase_Impl database, SupportSQLiteDatabase sqliteDatabase) {
      database.internalInitInvalidationTracker(sqliteDatabase);
   }

   public static List getOpenCallbacks(StatsDatabase_Impl database) {
      return database.mCallbacks;
   }

   public static List getOpenCallbacksForSize(StatsDatabase_Impl database) {
      return database.mCallbacks;
   }

   public static List getOpenCallbacksForLoop(StatsDatabase_Impl database) {
      return database.mCallbacks;
   }

   public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // The first hash must equal the identity hash that createAllTables writes into
      // room_master_table. Room compares the two when the database is opened.
      RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new StatsDatabaseOpenHelperDelegate(this), "08886becf9a777ef06619ecb2ee68756", "8f7824c861f21428d3f3ab311c408f30");
      SupportSQLiteOpenHelper.Configuration helperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
              .name(configuration.name).callback(openHelper).build();
      // The helper comes from the configured factory, with RoomOpenHelper as its callback, so
      // Room's create, migrate and validate steps run through the delegate.
      return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
   }

   public final InvalidationTracker createInvalidationTracker() {
      HashMap shadowTables = new HashMap(0);
      HashMap viewTables = new HashMap(0);
      // There are no shadow or view tables. Only the Event table is watched for changes.
      return new InvalidationTracker(this, shadowTables, viewTables, new String[]{"Event"});
   }

   public final void clearAllTables() {
      // Room rejects this call on the main thread because the delete and VACUUM block.
      assertNotMainThread();
      SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();

      try {
         beginTransaction();
         // The delete runs in a transaction, so a failure leaves the table untouched.
         writableDatabase.execSQL("DELETE FROM `Event`");
         setTransactionSuccessful();
      } finally {
         endTransaction();
         // The checkpoint runs after the transaction ends. VACUUM is skipped while an outer
         // transaction is still open, because SQLite cannot vacuum inside a transaction.
         writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
         if (!writableDatabase.inTransaction()) {
            writableDatabase.execSQL("VACUUM");
         }

      }

   }

   public final Map getRequiredTypeConverters() {
      HashMap converters = new HashMap();
      // EventDao is registered with an empty list, meaning it needs no type converters.
      converters.put(EventDao.class, Collections.emptyList());
      return converters;
   }

   public final Set getRequiredAutoMigrationSpecs() {
      return new HashSet();
   }

   public final List getAutoMigrations(Map autoMigrationSpecs) {
      // No automatic migrations are defined, so the list is always empty.
      return Arrays.asList(new Migration[0]);
   }

   @Override
   public final EventDao statsDao() {
      // Double-checked locking: the fast path skips the lock once the DAO exists, and the locked
      // check stops two threads each creating one.
      if (this.eventDao != null) {
         return this.eventDao;
      }

      EventDaoImpl dao;
      synchronized (this){
         if (this.eventDao == null) {
            this.eventDao = new EventDaoImpl(this);
         }

         dao = this.eventDao;
      }
      return dao;
   }
}
