/*
 * Stand-in for the zip reader that an ad SDK bundles under the name com.ad.sigmob.ta, which can't be
 * had here: it opens a zip file whose entry names use a given charset, and hands on to java.util.zip.
 */
package com.ad.sigmob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ta {
    private final ZipFile zip;

    public ta(File file, String encoding) throws IOException {
        zip = new ZipFile(file, Charset.forName(encoding));
    }

    /** The entries of the zip. */
    public Enumeration<ra> k() {
        final Enumeration<? extends ZipEntry> entries = zip.entries();
        return new Enumeration<ra>() {
            @Override
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            @Override
            public ra nextElement() {
                return new ra(entries.nextElement());
            }
        };
    }

    /** The content of an entry. */
    public InputStream l(ra entry) throws IOException {
        return zip.getInputStream(entry);
    }

    public void close() throws IOException {
        zip.close();
    }
}
