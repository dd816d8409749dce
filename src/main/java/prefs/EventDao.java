package prefs;

import events.payload.Event;

/**
 * The DAO of StatsDatabase; EventDaoImpl inserts in one transaction.
 */
public interface EventDao {
    void insert(Event... events);
}
