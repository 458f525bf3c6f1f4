package com.obvalin.plugin;

import android.os.AsyncTask;
import android.os.Environment;

import com.obvalin.appdata.Constants;
import com.obvalin.model.FileData;

import java.io.File;
import java.io.FileWriter;

public class FileWriterTask extends AsyncTask<FileData, Boolean, Boolean> {
    private final String TAG = getClass().getSimpleName();

    @Override
    protected Boolean doInBackground(FileData... params) {
        return writeFile(params[0]);
    }

    private boolean writeFile(FileData data) {
        Constants.FileType fileType = data.type;
        boolean status = false;
        try {
            // The name is data.name plus the type's extension. If getDirectory returned null, the
            // file resolves against the working directory.
            File file = new File(getDirectory(fileType), data.name + fileType.extension); //initialize File object and passing path as argument
            if (!file.exists()) { // Checking whether file does not exists or not
                if (!file.createNewFile()) { // Create file on system
                    return false;
                }
            }
            // Append mode. Each write adds a newline and then the content, so the file begins with
            // an empty line. The writer is closed even when a write fails.
            try (FileWriter fileWriter = new FileWriter(file, true)) { //Initialize FileWriter Object
                fileWriter.append("\n").append(data.content);
                fileWriter.flush();
            }
            status = true;
        } catch (Exception ignore) {
        }
        return status;
    }

    /**
     * get the complete directory path
     *
     * @param fileType   - fileType of the file
     * @return - the directory for the file type, or null on failure
     */
    private File getDirectory(Constants.FileType fileType) {
        try {
            String folder_main = "Obvalin";
            // This is <external storage>/Obvalin/<type directory>. The result of mkdirs is not
            // checked, so the directory may still be missing when it is returned.
            File pathToSave = new File(Environment.getExternalStorageDirectory() + File.separator + folder_main + File.separator + fileType.directory);
            if (!pathToSave.exists()) {
                pathToSave.mkdirs();
            }
            return pathToSave;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
