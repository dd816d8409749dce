/*
 * Callbacks that RoomOpenHelper calls for the stats database at schema version 1. They create the
 * Event table and record the identity hash, drop it on destructive migration, run the registered
 * create and open callbacks, and check the existing Event table against the expected column
 * layout. onOpen first attaches the connection to StatsDatabase_Impl and starts its invalidation
 * tracker, so registered open callbacks see a ready database.
 */
package prefs;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pelririx.android.stats.storage.StatsDatabase_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class StatsDatabaseOpenHelperDelegate extends RoomOpenHelper.Delegate {
   public final StatsDatabase_Impl database;

   public final void createAllTables(SupportSQLiteDatabase db) {
      // Only optional_params may hold NULL. id is filled by AUTOINCREMENT when the insert binds
      // NULL.
      db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `event_id` TEXT NOT NULL, `time` INTEGER NOT NULL, `cgid` TEXT NOT NULL, `optional_params` TEXT)");
      db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
      // Row 42 holds the identity hash that Room checks on later opens. INSERT OR REPLACE keeps a
      // single row.
      db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '08886becf9a777ef06619ecb2ee68756')");
   }

   public final void dropAllTables(SupportSQLiteDatabase sqliteDatabase) {
      sqliteDatabase.execSQL("DROP TABLE IF EXISTS `Event`");
      // The list size is read once before the loop, so callbacks are notified in list order, up to
      // the count taken at the start.
      if (StatsDatabase_Impl.getDropCallbacks(this.database) != null) {
         int i = 0;

         for(int size = StatsDatabase_Impl.getDropCallbacksForSize(this.database).size(); i < size; ++i) {
            RoomDatabase.Callback callback = (RoomDatabase.Callback)StatsDatabase_Impl.getDropCallbacksForLoop(this.database).get(i);
            // Each callback is told that the data was destroyed by a destructive migration.
            callback.onDestructiveMigration(sqliteDatabase);
         }
      }

   }

   public final void onCreate(SupportSQLiteDatabase sqliteDatabase) {
      if (StatsDatabase_Impl.getCreateCallbacks(this.database) != null) {
         int i = 0;

         for(int size = StatsDatabase_Impl.getCreateCallbacksForSize(this.database).size(); i < size; ++i) {
            RoomDatabase.Callback callback = (RoomDatabase.Callback)StatsDatabase_Impl.getCreateCallbacksForLoop(this.database).get(i);
            callback.onCreate(sqliteDatabase);
         }
      }

   }

   public final void onOpen(SupportSQLiteDatabase sqliteDatabase) {
      // This order matters: the connection is attached and the tracker is initialised before any
      // user open callback runs.
      StatsDatabase_Impl.setDatabase(this.database, sqliteDatabase);
      StatsDatabase_Impl.initInvalidationTracker(this.database, sqliteDatabase);
      if (StatsDatabase_Impl.getOpenCallbacks(this.database) != null) {
         int i = 0;

         for(int size = StatsDatabase_Impl.getOpenCallbacksForSize(this.database).size(); i < size; ++i) {
            RoomDatabase.Callback callback = (RoomDatabase.Callback)StatsDatabase_Impl.getOpenCallbacksForLoop(this.database).get(i);
            callback.onOpen(sqliteDatabase);
         }
      }

   }

   public final void onPreMigrate(SupportSQLiteDatabase database) {
      // Room's utility removes full-text-search sync triggers before migrations run.
      DBUtil.dropFtsSyncTriggers(database);
   }

   public final void onPostMigrate(SupportSQLiteDatabase database) {
   }

   public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
      HashMap columns = new HashMap(6);
      // The arguments are name, type, not-null flag, primary-key position, default value and
      // origin. id is the only column with key position 1, and optional_params is the only one
      // with not-null false.
      columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
      columns.put("event_name", new TableInfo.Column("event_name", "TEXT", true, 0, null, 1));
      columns.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 0, null, 1));
      columns.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
      columns.put("cgid", new TableInfo.Column("cgid", "TEXT", true, 0, null, 1));
      columns.put("optional_params", new TableInfo.Column("optional_params", "TEXT", false, 0, null, 1));
      HashSet foreignKeys = new HashSet(0);
      HashSet indices = new HashSet(0);
      TableInfo expected = new TableInfo("Event", columns, foreignKeys, indices);
      TableInfo found = TableInfo.read(database, "Event");
      // A mismatch returns an invalid result whose message shows both the expected and the found
      // layouts.
      if (!expected.equals(found)) {
         return new RoomOpenHelper.ValidationResult(false, "Event(com.pelririx.android.stats.events.Event).\n Expected:\n" + expected + "\n Found:\n" + found);
      } else {
         return new RoomOpenHelper.ValidationResult(true, null);
      }
   }

   public StatsDatabaseOpenHelperDelegate(StatsDatabase_Impl database) {
      // 1 is the schema version Room compares with the stored version to decide on migration.
      super(1);
      this.database = database;
   }
}
