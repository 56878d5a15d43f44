/*
 * Checked exception carrying only a message, as DatabaseUtil rethrows SQL errors.
 */
package talrolix.dnt.cleaner.helper;

public class SystemException extends Exception {

    public SystemException(String message) {
        super(message);
    }
}
