/*
 * Builds tar archives, plain or gzipped, from an empty entry, a byte array, a file and a sized
 * stream, then reads them back with Commons Compress to compare names and contents; a builder
 * closed with no entries must write nothing.
 */
package com.ralvibex.runtime.core.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TarArchiveBuilderTest {

    @TempDir
    File dir;

    @Test
    void writesEveryKindOfEntry() throws IOException {
        assertEntries(false);
    }

    @Test
    void writesGzippedTar() throws IOException {
        assertEntries(true);
    }

    @Test
    void writesNothingWhenNothingAdded() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Zero bytes is expected even with gzip on, so neither a gzip header nor tar end blocks
        // are written when nothing was added.
        new TarArchiveBuilder(out, true).close();
        assertEquals(0, out.size());
    }

    private void assertEntries(boolean gzip) throws IOException {
        File file = new File(dir, "file.txt");
        Files.write(file.toPath(), "from file".getBytes(StandardCharsets.UTF_8));
        byte[] stream = "from stream".getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TarArchiveBuilder builder = new TarArchiveBuilder(out, gzip);
        // Each add returns the builder, so entries chain; the stream form needs its exact length
        // up front, here stream.length.
        builder.add("empty").add("bytes", "some bytes".getBytes(StandardCharsets.UTF_8)).add("file", file)
                .add("stream", new ByteArrayInputStream(stream), stream.length);
        builder.close();

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        // A gzipped archive is unwrapped first so that TarArchiveInputStream sees raw tar.
        if (gzip) {
            in = new GZIPInputStream(in);
        }
        Map<String, String> entries = new LinkedHashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                // toByteArray stops at the end of the current entry, since the tar stream reports
                // end of data there.
                entries.put(entry.getName(), new String(IOUtils.toByteArray(tar), StandardCharsets.UTF_8));
            }
        }
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("empty", "");
        expected.put("bytes", "some bytes");
        expected.put("file", "from file");
        expected.put("stream", "from stream");
        // Map equality ignores order, so this checks names and contents but not entry order.
        assertEquals(expected, entries);
    }
}
