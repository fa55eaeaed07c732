/*
 * Checked exception thrown by PersianCalendar when a date string fails its format check.
 */
package app;

class InvalidDateException extends Exception {
    public InvalidDateException() {
        super();
    }

    public InvalidDateException(String message) {
        super(message);
    }
}
