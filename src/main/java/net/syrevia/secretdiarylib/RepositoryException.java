/*
 * Checked exception that repository operations throw, offering the four standard Exception
 * constructors for message and cause.
 */
package net.syrevia.secretdiarylib;

public class RepositoryException extends Exception {

    public RepositoryException() {
    }

    public RepositoryException(String detailMessage) {
        super(detailMessage);
    }

    public RepositoryException(Throwable throwable) {
        super(throwable);
    }

    public RepositoryException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
