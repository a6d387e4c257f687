/*
 * Builds a tar archive on the caller's stream, optionally with a gzip layer. The gzip stream is
 * created together with the tar stream on the first add, and it is kept in a field so that close
 * can finish it after the base class closes the tar stream.
 */
package com.ralvibex.runtime.core.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class TarArchiveBuilder extends ArchiveBuilder{

    private boolean useGzip;

    private OutputStream out;

    /**
     * Stays null when gzip is off or when nothing has been added yet.
     */
    private GZIPOutputStream gzip;

    public TarArchiveBuilder(OutputStream out, boolean useGzip) {
        this.out = out;
        this.useGzip = useGzip;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if(gzip != null){
            gzip.finish();
            gzip.flush();
            gzip = null;
        }
    }

    @Override
    protected ArchiveEntry entry(String name, long size) {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size is set explicitly because the tar header records the length of the data that
        // follows.
        entry.setSize(size);
        return entry;
    }

    @Override
    protected ArchiveOutputStream createArchiveOutputStream() throws IOException {
        OutputStream output = out;
        if(useGzip){
            // Assigns the field as well as the local variable, so close can reach the gzip layer
            // later.
            output = gzip = new GZIPOutputStream(out);
        }
        return new TarArchiveOutputStream(output);
    }
}
