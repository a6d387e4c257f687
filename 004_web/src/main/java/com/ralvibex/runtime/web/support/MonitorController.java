/*
 * Serves two plain-text monitoring endpoints under monitor. One is a liveness probe that always
 * answers OK. The other reports the system name, the disk space of the working directory and the
 * build timestamp as pretty-printed JSON. The constructor reads the web application's manifest
 * once and keeps the timestamp in a Build object that every overview response shares, while disk
 * figures are measured on each request. The nested OverviewInfo, Disk and Build classes are plain
 * holders that Gson serializes field by field.
 */
package com.ralvibex.runtime.web.support;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("monitor")
public abstract class MonitorController {

    private Gson gson;
    private Build build;
    private Environment environment;

    public MonitorController(ServletContext servletContext, Environment environment) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        gson = gsonBuilder.setPrettyPrinting().create();

        this.environment = environment;
        Manifest manifest = readManifest(servletContext);
        build = new Build();

        // Without a manifest the timestamp stays null, and Gson leaves it out of the JSON because
        // serializeNulls is not enabled.
        if (manifest != null) {
            Attributes attributes = manifest.getMainAttributes();
            // getValue returns null when the Build-Timestamp attribute is absent.
            build.setTimestamp(attributes.getValue("Build-Timestamp"));
        }
    }

    @RequestMapping(value = "yeepay", produces = "text/plain")
    public void health(OutputStream out) {
        PrintWriter w = new PrintWriter(out);
        w.print("OK");
        // Flushing is required because the writer wraps the response stream and is never closed
        // here, so buffered text would otherwise not be written.
        w.flush();
    }

    @ResponseBody
    @RequestMapping(value = "overview", produces = "text/plain")
    public String overview() {
        Disk disk = new Disk();
        // Resolved against the process working directory; all three figures are bytes, and File
        // reports 0 when the path names no partition.
        File file = new File(".");
        disk.setFreeSpace(file.getFreeSpace());
        disk.setTotalSpace(file.getTotalSpace());
        disk.setUsableSpace(file.getUsableSpace());

        OverviewInfo info = new OverviewInfo();
        // Falls back to the literal text <null> when system.name cannot be resolved from the
        // environment.
        info.setName(environment.getProperty("system.name", "<null>"));
        info.setDisk(disk);
        info.setBuild(build);
        return gson.toJson(info);
    }

    /**
     * Returns null when the context has no /META-INF/MANIFEST.MF. A malformed manifest turns its
     * IOException into IllegalStateException, which fails construction.
     */
    private Manifest readManifest(ServletContext servletContext) {
        InputStream in = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
        try {
            if (in == null) {
                return null;
            }

            return new Manifest(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    static class OverviewInfo {
        private String name;
        /**
         * Defaults to UP; overview never changes it.
         */
        private String status = "UP";
        private Disk disk;
        private Build build;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Disk getDisk() {
            return disk;
        }

        public void setDisk(Disk disk) {
            this.disk = disk;
        }

        public Build getBuild() {
            return build;
        }

        public void setBuild(Build build) {
            this.build = build;
        }

    }

    static class Disk {
        /**
         * Usable space can be lower than free space because it accounts for write permissions and
         * other restrictions on the volume.
         */
        private long totalSpace;
        private long usableSpace;
        private long freeSpace;

        public long getTotalSpace() {
            return totalSpace;
        }

        public void setTotalSpace(long totalSpace) {
            this.totalSpace = totalSpace;
        }

        public long getUsableSpace() {
            return usableSpace;
        }

        public void setUsableSpace(long usableSpace) {
            this.usableSpace = usableSpace;
        }

        public long getFreeSpace() {
            return freeSpace;
        }

        public void setFreeSpace(long freeSpace) {
            this.freeSpace = freeSpace;
        }

    }

    static class Build {
        /**
         * Raw manifest attribute text, passed through without parsing.
         */
        private String timestamp;

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

    }
}
