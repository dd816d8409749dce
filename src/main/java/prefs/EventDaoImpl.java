/*
 * Implements EventDao by writing any number of events through EventInsertAdapter inside a single
 * Room transaction.
 */
package prefs;

import androidx.room.RoomDatabase;

import com.pelririx.android.stats.storage.StatsDatabase;

import events.payload.Event;

public final class EventDaoImpl implements EventDao {
    public final RoomDatabase statsDatabase;
    public final EventInsertAdapter insertAdapter;

    public final void insert(Event... events) {
        // Room refuses this blocking insert when called inside a coroutine-suspending transaction.
        statsDatabase.assertNotSuspendingTransaction();
        statsDatabase.beginTransaction();

        try {
            insertAdapter.insert(events);
            statsDatabase.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful was not reached, ending the transaction rolls back the
            // whole batch, so no event in it is kept.
            statsDatabase.endTransaction();
        }

    }

    public EventDaoImpl(StatsDatabase database) {
        statsDatabase = database;
        insertAdapter = new EventInsertAdapter(this, database);
        new EventDeleteAdapter(database);
    }
}
