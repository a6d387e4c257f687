/*
 * Writes named entries into an archive stream that the subclass creates lazily on the first add.
 * Every add overload ends in the stream version, which writes the entry header from entry(name,
 * size), copies the bytes and closes the entry. close finishes and closes the stream, and resets
 * it so that a later add would start a new one.
 */
package com.ralvibex.runtime.core.archive;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;

public abstract class ArchiveBuilder {


    private static byte[] EMPTY = new byte[0];

    private ArchiveOutputStream archive;

    /**
     * Writes a zero-length entry under the given name.
     */
    public ArchiveBuilder add(String name) throws IOException{
        return this.add(name, EMPTY);
    }

    public ArchiveBuilder add(String name, byte[] data) throws IOException {
        return add(name, new ByteArrayInputStream(data), data.length);
    }

    public ArchiveBuilder add(String name, File file) throws IOException{
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The declared size comes from file.length(), and the file stream is closed here after
            // copying, whether or not the copy succeeds.
            return add(name, in, file.length());
        }finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * size goes into the entry header and should equal the number of bytes in remains to be read.
     */
    public ArchiveBuilder add(String name, InputStream in, long size) throws IOException {
        init();
        archive.putArchiveEntry(entry(name, size));
        IOUtils.copy(in, archive);
        archive.closeArchiveEntry();
        return this;
    }

    /**
     * On a builder that has had no add, this does nothing.
     */
    public void close() throws IOException {
        if(archive != null){
            try {
                archive.finish();
                archive.flush();
            } finally {
                IOUtils.closeQuietly(archive);
                archive = null;
            }
        }
    }


    protected abstract ArchiveOutputStream createArchiveOutputStream() throws IOException;

    protected abstract ArchiveEntry entry(String name, long size);

    private void init() throws IOException {
        if(archive == null){
            archive = createArchiveOutputStream();
        }
    }
}
