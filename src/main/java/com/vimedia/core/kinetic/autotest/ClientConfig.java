/*
 * An eagerly made singleton whose only method reads a manifest value through Utils, so CoreManager
 * must be initialised first.
 */
package com.vimedia.core.kinetic.autotest;

import com.vimedia.core.kinetic.common.param.Utils;

public class ClientConfig {
    private static final ClientConfig INSTANCE = new ClientConfig();

    public static ClientConfig getInstance() {
        return INSTANCE;
    }

    /** The autotest H5 page URL: the app manifest's meta-data "autotest_h5_url", "" when none is declared. */
    public String getH5Url() {
        return Utils.getMetaData("autotest_h5_url");
    }
}
