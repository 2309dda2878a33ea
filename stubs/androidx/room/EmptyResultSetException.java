/*
 * Stand-in for room-rxjava2's EmptyResultSetException (not served on Maven Central): a query for a
 * single result found no row.
 */
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
