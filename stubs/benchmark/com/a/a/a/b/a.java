/*
 * Lists a zip file's entries and opens an entry's data through java.util.zip.ZipFile; a missing
 * entry throws IOException.
 */
package com.a.a.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the APK expansion zip library (not served by any registry): reads the entries of an expansion
 * zip file and opens their data, over java.util.zip.
 */
public class a {
    private final String path;
    private final ZipFile zip;

    public a(String path) throws IOException {
        this.path = path;
        this.zip = new ZipFile(path);
    }

    /** One entry of the zip file. */
    public class a_2 {
        /** Name. */
        public final String b;
        /** CRC32 of the data, -1 when unknown. */
        public final long g;
        /** Uncompressed length. */
        public final long i;

        a_2(ZipEntry entry) {
            b = entry.getName();
            g = entry.getCrc();
            i = entry.getSize();
        }

        /** The zip file the entry is in. */
        public String d() {
            return path;
        }
    }

    /** The entries, in the order the zip file lists them. */
    public a_2[] a() {
        List<a_2> entries = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            entries.add(new a_2(e.nextElement()));
        }
        return entries.toArray(new a_2[0]);
    }

    /** The uncompressed data of the named entry. */
    public InputStream a(String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("no entry " + name + " in " + path);
        return zip.getInputStream(entry);
    }
}
