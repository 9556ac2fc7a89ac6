package com.selnenix.free.todisk.util;

public class SdCard {

    /**
     * True when /proc/mounts lists a vold volume (a removable or secondary SD card), the same
     * volumes Storage.findExternalStoragePath picks from. A read failure counts as not mounted.
     */
    static boolean isMounted() {
        return !Storage.listMountedVolumes().isEmpty();
    }
}
