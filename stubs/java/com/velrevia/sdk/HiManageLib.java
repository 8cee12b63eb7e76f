/*
 * STAND-IN for the camera SDK's library loader (README: Stand-ins): the stand-in camera needs no
 * native library, so there is nothing to load.
 */
package com.velrevia.sdk;

public class HiManageLib {
    public HiManageLib() {
    }
}
