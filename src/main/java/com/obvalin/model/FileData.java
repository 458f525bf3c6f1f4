package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * A line of text to append to a file: type gives the directory and extension, name the file name.
 */
public class FileData {

    public Constants.FileType type;
    public String name;
    public String content;
}
