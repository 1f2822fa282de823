/*
 * Stand-in for com.ad.sigmob.ra, an entry of the zip that com.ad.sigmob.ta reads; see ta.
 */
package com.ad.sigmob;

import java.util.zip.ZipEntry;

public class ra extends ZipEntry {

    ra(ZipEntry entry) {
        super(entry);
    }
}
