package com.obvalin.retrofit2;

import com.obvalin.utility.Utils;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Multipart parameters of a request: text parts and file parts. Null values and missing files are
 * left out.
 */
public class MultipartParams {

    private static final MediaType TEXT = MediaType.parse("text/plain");
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");

    private final HashMap<String, RequestBody> map;

    private MultipartParams(Builder builder) {
        this.map = builder.map;
    }

    public HashMap<String, RequestBody> getMap() {
        return map;
    }

    public static class Builder {

        private final HashMap<String, RequestBody> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (key != null && value != null) {
                map.put(key, RequestBody.create(TEXT, String.valueOf(value)));
            }
            return this;
        }

        /**
         * Adds the file as a file part. Retrofit writes the map key into the part's
         * Content-Disposition name, so the file name is appended there as its filename attribute.
         */
        public Builder addFile(String key, File file) {
            if (key != null && file != null && file.isFile()) {
                String mimeType = Utils.getMimeType(file.getName());
                MediaType type = mimeType != null ? MediaType.parse(mimeType) : BINARY;
                // Header values must be printable ASCII.
                String fileName = file.getName().replaceAll("[^\\x20-\\x7E]|\"", "_");
                map.put(key + "\"; filename=\"" + fileName, RequestBody.create(type, file));
            }
            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(this);
        }
    }
}
