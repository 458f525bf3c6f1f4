/* Stand-in for Paper (io.paperdb): a small key-value book kept as one JSON file per key in the
 * app's files dir, written with Gson instead of Kryo; the real library is not served here. */
package io.paperdb;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point: {@link #init(Context)} once, then {@link #book()} for the default book.
 */
public class Paper {

    static final String DEFAULT_DB_NAME = "io.paperdb";

    private static File rootDir;
    private static final Map<String, Book> books = new HashMap<>();

    /**
     * Points Paper at the app's files dir; books opened before a new init are dropped.
     */
    public static synchronized void init(Context context) {
        File dir = context.getApplicationContext().getFilesDir();
        if (rootDir == null || !rootDir.equals(dir)) {
            rootDir = dir;
            books.clear();
        }
    }

    /**
     * The default book.
     *
     * @throws IllegalStateException when init has not been called
     */
    public static synchronized Book book() {
        if (rootDir == null) {
            throw new IllegalStateException("Paper.init is not called");
        }
        Book book = books.get(DEFAULT_DB_NAME);
        if (book == null) {
            book = new Book(new File(rootDir, DEFAULT_DB_NAME));
            books.put(DEFAULT_DB_NAME, book);
        }
        return book;
    }
}
