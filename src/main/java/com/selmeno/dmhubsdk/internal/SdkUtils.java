/*
 * Static helpers that share no state. They compute a 64-bit hash of a string in the MurmurHash64A
 * scheme, read the current process name from /proc, find and split keys of the form
 * c_<digits>_<digit>_<rest>, and build a device fingerprint from the lengths of Build fields.
 * PreferenceStore derives device ids from getDeviceFingerprint.
 */
package com.selmeno.dmhubsdk.internal;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SdkUtils {

    /**
     * The bytes come from the platform default charset. The body is mixed in 8-byte little-endian
     * blocks, the 0–7 byte tail by a falling-through switch, and the result by a final avalanche.
     * An empty string skips both the loop and the tail.
     */
    public static long murmurHash64(String key) {
        byte[] data = key.getBytes();
        int length = data.length;

        final long seed = 0xE17A1465L;
        final long k = 0xC6A4A7935BD1E995L;
        final int r = 47;

        // Only the low 32 bits of the seed are used. The product length * k is meant to wrap on
        // overflow.
        long h = (seed & 0xFFFFFFFFL) ^ (length * k);

        // For example, a 13-byte key gives one full block here and a 5-byte tail below.
        for (int i = 0, l = length / 8; i < l; i += 1) {
            long k0 = (long) (data[i * 8] & 0xFF) + ((long) (data[i * 8 + 1] & 0xFF) << 8)
                + ((long) (data[i * 8 + 2] & 0xFF) << 16) + ((long) (data[i * 8 + 3] & 0xFF) << 24)
                + ((long) (data[i * 8 + 4] & 0xFF) << 32) + ((long) (data[i * 8 + 5] & 0xFF) << 40)
                + ((long) (data[i * 8 + 6] & 0xFF) << 48) + ((long) (data[i * 8 + 7] & 0xFF) << 56);
            k0 *= k;
            k0 ^= k0 >>> r;
            k0 *= k;
            h ^= k0;
            h *= k;
        }

        // The cases fall through on purpose: for length 13, case 5 mixes tail bytes 12 down to 8,
        // where 8 is (length & ~7). Only case 1 multiplies, after all tail bytes are in.
        switch (length % 8) {
            case 7:
                h ^= (long) (data[(length & ~7) + 6] & 0xFF) << 48;
            case 6:
                h ^= (long) (data[(length & ~7) + 5] & 0xFF) << 40;
            case 5:
                h ^= (long) (data[(length & ~7) + 4] & 0xFF) << 32;
            case 4:
                h ^= (long) (data[(length & ~7) + 3] & 0xFF) << 24;
            case 3:
                h ^= (long) (data[(length & ~7) + 2] & 0xFF) << 16;
            case 2:
                h ^= (long) (data[(length & ~7) + 1] & 0xFF) << 8;
            case 1:
                h ^= (long) (data[length & ~7] & 0xFF);
                h *= k;
            default:
                break;
        }

        // Final shift-multiply-shift, so every input bit affects every output bit.
        h ^= h >>> r;
        h *= k;
        h ^= h >>> r;

        return h;
    }

    /**
     * cmdline is NUL-padded, and trim strips those characters because they are at or below a
     * space. Any failure, including an empty file where readLine returns null, yields null.
     */
    public static String getProcessName() {
        File procFile = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
        try {
            BufferedReader fileReader = new BufferedReader(new FileReader(procFile));
            String processName = fileReader.readLine().trim();
            fileReader.close();

            return processName;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the first matching key in the object's iteration order, or null. For example,
     * "c_12_3_ab" matches, but "c_12_34_ab" does not, because the third field must be a single
     * digit.
     */
    public static String findTrackingKey(JSONObject item) {
        Iterator<String> iterator = item.keys();

        while (iterator.hasNext()) {
            String regex = "^c_\\d+_\\d_\\S+$";
            String key;

            key = iterator.next();
            if (key.matches(regex)) {
                return key;
            }
        }

        return null;
    }

    /**
     * "35" followed by one digit per field, 13 fields in all, each digit being the field's length
     * mod 10 or 0 when the field is null. The result is always 15 characters; for example, BRAND
     * "google" contributes 6.
     */
    public static String getDeviceFingerprint() {
        String abi = null;

        try {
            // If SUPPORTED_ABIS cannot be read, the exception is swallowed and abi stays null,
            // which contributes a 0 digit.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                abi = Build.CPU_ABI;
            } else {
                abi = Build.SUPPORTED_ABIS[0];
            }
        } catch (Exception ex) {
        }

        return "35" + (Build.BOARD != null ? Build.BOARD.length() % 10 : 0)
            + (Build.BRAND != null ? Build.BRAND.length() % 10 : 0)
            + (abi != null ? abi.length() % 10 : 0)
            + (Build.DEVICE != null ? Build.DEVICE.length() % 10 : 0)
            + (Build.DISPLAY != null ? Build.DISPLAY.length() % 10 : 0)
            + (Build.HOST != null ? Build.HOST.length() % 10 : 0)
            + (Build.ID != null ? Build.ID.length() % 10 : 0)
            + (Build.MANUFACTURER != null ? Build.MANUFACTURER.length() % 10 : 0)
            + (Build.MODEL != null ? Build.MODEL.length() % 10 : 0)
            + (Build.PRODUCT != null ? Build.PRODUCT.length() % 10 : 0)
            + (Build.TAGS != null ? Build.TAGS.length() % 10 : 0)
            + (Build.TYPE != null ? Build.TYPE.length() % 10 : 0)
            + (Build.USER != null ? Build.USER.length() % 10 : 0);
    }

    /**
     * Drops the first "_" chunk and returns [chunk1, chunk2, rest], with the rest rejoined by "_".
     * For example, "c_12_3_a_b" gives ["12","3","a_b"]. Returns null for a blank key or one with
     * fewer than four chunks. Since split drops trailing empty strings, "c_1_2_" also returns
     * null.
     */
    public static List<String> parseKeyParts(String key) {
        List<String> parts;

        if (key.trim().length() == 0) {
            parts = null;
        } else {
            String[] chunks = key.split("_");

            if (chunks.length < 4) {
                parts = null;
            } else {
                parts = new ArrayList<>();

                parts.add(chunks[1]);
                parts.add(chunks[2]);

                if (chunks.length == 4) {
                    parts.add(chunks[3]);
                } else {
                    StringBuilder batchId = new StringBuilder(chunks[3]);
                    for (int i = 4; i < chunks.length; i++) {
                        batchId.append("_").append(chunks[i]);
                    }

                    parts.add(batchId.toString());
                }
            }
        }

        return parts;
    }
}
