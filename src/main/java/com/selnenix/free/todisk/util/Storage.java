/*
 * Picks and measures storage volumes. getStoragePath asks findExternalStoragePath for a root only
 * when storage is mounted; otherwise it returns the literal "unmounted". findExternalStoragePath
 * reads /proc/mounts through listMountedVolumes and keeps mount points that are existing
 * directories, pass isUsableVolume and pass isLargeVolume. It returns the single survivor, or the
 * primary external storage directory when zero or several remain. The remaining helpers report
 * free space and format byte counts.
 */
package com.selnenix.free.todisk.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class Storage {

    /**
     * Returns -1 whenever primary external storage is not mounted, whatever path is given.
     */
    public static long availableBytes(String path) {
        long available = -1L;

        if (isMounted()) {
            StatFs stat = new StatFs(path);
            long blocks = stat.getAvailableBlocks();
            long size = stat.getBlockSize();
            available = blocks * size;
        }
        return available;
    }

    static boolean isMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Because availableBytes can return -1, an unmounted state makes this false for any
     * requiredBytes of 0 or more.
     */
    public static boolean hasSpace(String path, long requiredBytes) {
        return availableBytes(path) >= requiredBytes;
    }

    public static String getStoragePath(Context context) {
        String result = "unmounted";
        boolean isMounted;

        // Also counts as mounted when SdCard.isMounted() is true, even if primary external storage
        // is not.
        isMounted = (
                Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED) || SdCard.isMounted());
        if (isMounted) {
            result = Storage.findExternalStoragePath();
        }

        return result;
    }

    public static String findExternalStoragePath() {
        List<String> volumes = listMountedVolumes();

        int volumesSize = volumes.size();
        for (int i = 0; i < volumesSize; i++) {
            String path = volumes.get(i);
            File dir = new File(path);
            boolean isValidVolume = dir.exists() && dir.isDirectory();
            if (isValidVolume && isUsableVolume(path) && isLargeVolume(path)) {
                continue;
            }

            // Decrementing both i and volumesSize keeps the loop on the element that shifted into
            // the removed slot.
            volumes.remove(i--);
            --volumesSize;
        }

        if (volumes.size() == 1) {
            return volumes.get(0);
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    /**
     * Rejects any path containing a system keyword anywhere in it, and rejects the primary
     * external storage directory, which is the fallback anyway.
     */
    private static boolean isUsableVolume(String path) {
        String[] UNUSABLE_KEYWORDS = {
                "/dev",
                "/mnt/asec",
                "/mnt/obb",
                "/system",
                "/data",
                "/cache",
                "/efs",
                "/firmware"
        };

        for (String badPath : UNUSABLE_KEYWORDS) {
            if (path.contains(badPath)) {
                return false;
            }
        }

        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
            return false;
        }

        return true;
    }

    private static boolean isLargeVolume(String path) {
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();

        // The threshold is 1 GiB (1073741824 bytes); the multiplication is done in long.
        return blockSize * blockCount >= (1024 * 1024 * 1024);

    }

    static List<String> listMountedVolumes() {
        List<String> volumes = new ArrayList<String>();

        try {
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            String line;
            String path;

            while (scanner.hasNext()) {
                line = scanner.nextLine();
                // The second whitespace-separated field of a /proc/mounts line is the mount point.
                // Any failure is caught, leaving a shorter or empty list, which sends
                // findExternalStoragePath to its fallback.
                if (line.startsWith("/dev/block/vold/")) {
                    path = line.split("[ \t]+")[1];
                    volumes.add(path);
                }
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return volumes;
    }

    public static String formatUnits(long bytes) {
        int unit = 1024;
        int magnitude = 0;
        // Shifts by 10 while above 1 MiB and counts each step, then adds one more unit if at least
        // 1024 remains. Example: 5000000 shifts once to 4882, becomes magnitude 2, and formats
        // 4882/1024 as "4.8M".
        while (bytes > unit * unit) {
            magnitude++;
            bytes >>= 10;
        }

        if (bytes >= unit) {
            magnitude++;
        }

        return String.format("%.1f%c", (float) bytes / unit, " KMGTPE".charAt(magnitude));
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
