package com.obvalin.utility;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Copies and joins MPEG-4 (AAC) recordings with the mp4parser muxer.
 */
public final class Mp4ParserWrapper {

    private Mp4ParserWrapper() {
    }

    /**
     * Copies the file at source to target, replacing target.
     */
    public static void copyFile(String source, String target) throws IOException {
        File targetFile = new File(target);
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(targetFile).getChannel()) {
            long position = 0;
            long size = in.size();
            while (position < size) {
                position += in.transferTo(position, size - position, out);
            }
        }
    }

    /**
     * Appends the recording at appendPath to the one at mainPath; the joined recording replaces
     * mainPath. Tracks are joined by handler (audio with audio, video with video).
     */
    public static void append(String mainPath, String appendPath) throws IOException {
        Movie main = MovieCreator.build(mainPath);
        Movie appended = MovieCreator.build(appendPath);

        List<Track> remaining = new ArrayList<>(appended.getTracks());
        List<Track> tracks = new LinkedList<>();
        for (Track track : main.getTracks()) {
            Track match = null;
            for (Track candidate : remaining) {
                if (candidate.getHandler().equals(track.getHandler())) {
                    match = candidate;
                    break;
                }
            }
            if (match != null) {
                remaining.remove(match);
                tracks.add(new AppendTrack(track, match));
            } else {
                tracks.add(track);
            }
        }

        Movie result = new Movie();
        for (Track track : tracks) {
            result.addTrack(track);
        }
        Container container = new DefaultMp4Builder().build(result);

        // The sources are read while the container is written, so write to a temporary file first.
        File mainFile = new File(mainPath);
        File temporary = new File(mainFile.getParentFile(), mainFile.getName() + ".joining");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            container.writeContainer(out.getChannel());
        }
        for (Track track : main.getTracks()) track.close();
        for (Track track : appended.getTracks()) track.close();

        if (!mainFile.delete() || !temporary.renameTo(mainFile)) {
            copyFile(temporary.getAbsolutePath(), mainPath);
            if (!temporary.delete()) Log.e("Mp4ParserWrapper", "Could not delete " + temporary);
        }
    }
}
