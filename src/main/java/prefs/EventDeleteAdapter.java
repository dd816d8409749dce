/*
 * Gives Room a delete statement for Event rows matched by id, and binds an event's id into its
 * single placeholder.
 */
package prefs;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.storage.StatsDatabase;

import events.payload.Event;

public final class EventDeleteAdapter extends EntityDeletionOrUpdateAdapter {
    public final String createQuery() {
        return "DELETE FROM `Event` WHERE `id` = ?";
    }

    public final void bind(SupportSQLiteStatement statement, Object value) {
        // The value is cast to Event. Any other type throws ClassCastException.
        statement.bindLong(1, ((Event)value).getId());
    }

    public EventDeleteAdapter(StatsDatabase database) {
        super(database);
    }
}
