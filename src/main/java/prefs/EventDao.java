package prefs;

/**
 * Declares no members. insert exists only on EventDaoImpl.
 */
public interface EventDao {
}
