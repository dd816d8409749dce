/*
 * Gives Room the insert statement for the Event table and binds each Event's six fields to its
 * placeholders in column order. Nullable text fields are bound as NULL when absent.
 */
package prefs;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.EventNames;
import com.pelririx.android.stats.storage.StatsDatabase;

import events.payload.Event;

public final class EventInsertAdapter extends EntityInsertionAdapter {
    public final EventDaoImpl dao;

    public EventInsertAdapter(EventDaoImpl dao, StatsDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public final String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next autoincrement id. For
        // example, an event with id 0 gets a new id, while one with id 7 is stored as row 7. OR
        // ABORT fails the statement when that id already exists.
        return "INSERT OR ABORT INTO `Event` (`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object o) {
        Event value = (Event)o;
        statement.bindLong(1, value.getId());
        EventNames eventName = value.getName();
        final String string;
        if (eventName == null) {
            statement.bindNull(2);
        } else {
            // The stored text is the constant's enum name, not its printable name. A constant
            // without a case here throws IllegalArgumentException instead of being written.
            switch (eventName) {
                case AD_VIEWED:
                    string = "AD_VIEWED";
                    break;
                case PURCHASE_UPDATE:
                    string = "PURCHASE_UPDATE";
                    break;
                case PURCHASE_CURRENT:
                    string = "PURCHASE_CURRENT";
                    break;
                case PURCHASE_HISTORY:
                    string = "PURCHASE_HISTORY";
                    break;
                case PRODUCTS:
                    string = "PRODUCTS";
                    break;
                case DAU:
                    string = "DAU";
                    break;
                default:
                    throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + eventName);
            }
            statement.bindString(2, string);
        }

        if (value.getEventId() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, value.getEventId());
        }

        // The time is always bound as a long, so it has no null case.
        statement.bindLong(4, value.getTime());
        if (value.getCgid()!= null) {
            statement.bindString(5, value.getCgid());
        } else {
            statement.bindNull(5);
        }

        if (value.getOptionalParams()!= null) {
            statement.bindString(6, value.getOptionalParams());
        } else {
            statement.bindNull(6);
        }

    }
}
