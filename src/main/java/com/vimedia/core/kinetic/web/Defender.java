/*
 * A plain holder of six public fields, with no methods or checks.
 */
package com.vimedia.core.kinetic.web;

public class Defender {
    public int notiType;
    public int openType;
    public int installType;
    public String title;
    public String linkUrl;
    public int needParam;
}
