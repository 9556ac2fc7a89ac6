package com.selnenix.free.todisk.util;

import java.io.File;
import java.util.Scanner;

public class SdCard {

    /**
     * True when /proc/mounts lists a vold volume (a removable or secondary SD card), the same
     * lines Storage.findExternalStoragePath picks its volume from. A read failure counts as not
     * mounted.
     */
    static boolean isMounted() {
        try {
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                if (scanner.nextLine().startsWith("/dev/block/vold/")) {
                    scanner.close();
                    return true;
                }
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
