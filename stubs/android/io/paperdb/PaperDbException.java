/* Stand-in for Paper (io.paperdb): the unchecked exception its book throws when a key can't be
 * saved or read. */
package io.paperdb;

public class PaperDbException extends RuntimeException {

    public PaperDbException(String detailMessage) {
        super(detailMessage);
    }

    public PaperDbException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
