/* Stand-in for Paper (io.paperdb): a small key-value book kept as one JSON file per key in the
 * app's files dir, written with Gson instead of Kryo; the real library is not served here. */
package io.paperdb;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * One book: each key is a file holding the value's class name and its JSON, so read gives back
 * an object of the class that was written.
 */
public class Book {

    private final File dir;
    private final Gson gson = new Gson();

    Book(File dir) {
        this.dir = dir;
    }

    /**
     * Saves the value under the key, replacing what was there; a null value deletes the key.
     */
    public synchronized <T> Book write(String key, T value) {
        if (value == null) {
            delete(key);
            return this;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new PaperDbException("Couldn't create directory " + dir);
        }
        JsonObject record = new JsonObject();
        record.addProperty("type", value.getClass().getName());
        record.add("value", gson.toJsonTree(value));
        File tmp = new File(dir, key + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            writer.write(record.toString());
        } catch (IOException e) {
            throw new PaperDbException("Couldn't write key " + key, e);
        }
        File file = fileOf(key);
        if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
            throw new PaperDbException("Couldn't save key " + key);
        }
        return this;
    }

    /**
     * The value saved under the key, or null when there is none.
     */
    public <T> T read(String key) {
        return read(key, null);
    }

    /**
     * The value saved under the key, or defaultValue when there is none.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T read(String key, T defaultValue) {
        File file = fileOf(key);
        if (!file.exists()) {
            return defaultValue;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject record = new JsonParser().parse(reader).getAsJsonObject();
            Class<?> type = Class.forName(record.get("type").getAsString());
            return (T) gson.fromJson(record.get("value"), type);
        } catch (Exception e) {
            throw new PaperDbException("Couldn't read key " + key, e);
        }
    }

    /**
     * True when a value is saved under the key.
     */
    public synchronized boolean exist(String key) {
        return fileOf(key).exists();
    }

    public synchronized void delete(String key) {
        File file = fileOf(key);
        if (file.exists() && !file.delete()) {
            throw new PaperDbException("Couldn't delete key " + key);
        }
    }

    private File fileOf(String key) {
        return new File(dir, key + ".pt");
    }
}
