/*
 * Provides stateless byte helpers for the smart reader code. It splits an APDU response into
 * payload and two-byte status word, converts between bytes and lowercase hex, and parses VAS and
 * Smart Tap TLV data into maps from hex tag to every value seen for that tag. It also makes random
 * bytes, concatenations and SHA-256 digests.
 */
package com.obravex.checkout.scanner.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class SmartReaderUtils {

    /**
     * Returns the trailing status word as hex, e.g. a response ending 90 00 gives "9000"; input
     * shorter than two bytes throws from Arrays.copyOfRange.
     */
    public static String getStatus(byte[] data) {
        return SmartReaderUtils.toHexString(Arrays.copyOfRange(data, data.length - 2, data.length));
    }

    /**
     * Drops the two status bytes, so a bare two-byte response yields an empty array.
     */
    public static byte[] extractPayload(byte[] data) {
        return Arrays.copyOfRange(data, 0, data.length - 2);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte value : bytes) {
                // Byte.toUnsignedInt maps negative bytes to 128–255, so 0xFF prints as "ff";
                // single digits are padded to keep two characters per byte.
                String hex = Integer.toHexString(Byte.toUnsignedInt(value));
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
        }
        return builder.toString().toLowerCase();
    }

    public static byte[] toHexBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        int len = hex.length();
        // Expects an even number of hex digits: "9000" gives {0x90, 0x00}, an odd length fails in
        // substring, and non-hex characters throw NumberFormatException.
        ByteBuffer bb = ByteBuffer.allocate(len / 2);
        for (int i = 0; i < len; i += 2) {
            bb.put((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return bb.array();
    }

    public static HashMap<String, ArrayList<byte[]>> parseVasTLV(byte[] bytes) {
        HashMap<String, ArrayList<byte[]>> result = new HashMap<>();
        int i = 0;
        // Tags are one byte, or two when the first is 0x9f, and the length is always one byte
        // (0–255). For 9f 25 02 aa bb the map gets "9f25" with one value aabb; repeated tags
        // append to the same list in input order.
        while (i < bytes.length) {
            String tag = toHexString(new byte[]{bytes[i]});
            if (tag.startsWith("9f")) {
                i++;
                tag += toHexString(new byte[]{bytes[i]});
            }
            i++;
            int length = (int) SmartReaderUtils.unsignedIntToLong(new byte[]{0, 0, 0, bytes[i]});
            i++;
            byte[] val = readTlvValue(bytes, i, length);
            i += length;
            if (result.containsKey(tag)) {
                Objects.requireNonNull(result.get(tag)).add(val);
            } else {
                result.put(tag, new ArrayList<>(Collections.singletonList(val)));
            }
        }
        return result;
    }

    public static HashMap<String, ArrayList<byte[]>> parseSmartTapTLV(byte[] bytes) {
        HashMap<String, ArrayList<byte[]>> result = new HashMap<>();
        int i = 0;
        while (i < bytes.length) {
            String tag = toHexString(new byte[]{bytes[i]});
            // Tags whose first byte is 0xbf or 0xdf take a second byte; all other tags are one
            // byte.
            if (tag.startsWith("bf") || tag.startsWith("df")) {
                tag += toHexString(new byte[]{bytes[++i]});
            }
            i++;
            int length;
            // 0x81-0x84 announce that the length follows in 1 to 4 bytes
            switch (toHexString(new byte[]{bytes[i]})) {
                case "81":
                    length = (int) SmartReaderUtils.unsignedIntToLong(new byte[]{0, 0, 0, bytes[++i]});
                    i++;
                    break;
                case "82":
                    // Java evaluates array initialisers left to right, so the ++i reads fill the
                    // bytes in big-endian order; for 82 01 00 the length is 256, and i ends on the
                    // first value byte.
                    length = (int) SmartReaderUtils.unsignedIntToLong(new byte[]{0, 0, bytes[++i], bytes[++i]});
                    i++;
                    break;
                case "83":
                    length = (int) unsignedIntToLong(new byte[]{0, bytes[++i], bytes[++i], bytes[++i]});
                    i++;
                    break;
                case "84":
                    // A four-byte length above 0x7fffffff turns negative in the int cast, which
                    // readTlvValue rejects.
                    length = (int) unsignedIntToLong(new byte[]{bytes[++i], bytes[++i], bytes[++i], bytes[++i]});
                    i++;
                    break;
                default:
                    // Any other first byte, including 0x80 and 0x85–0xff, is taken as the length
                    // itself.
                    length = (int) SmartReaderUtils.unsignedIntToLong(new byte[]{0, 0, 0, bytes[i++]});
                    break;
            }
            byte[] val = readTlvValue(bytes, i, length);
            i += length;
            if (result.containsKey(tag)) {
                Objects.requireNonNull(result.get(tag)).add(val);
            } else {
                result.put(tag, new ArrayList<>(Collections.singletonList(val)));
            }
        }
        return result;
    }

    private static byte[] readTlvValue(byte[] bytes, int offset, int length) {
        // Comparing length with bytes.length - offset, not offset + length, keeps the test from
        // overflowing int; an oversized length throws IllegalArgumentException instead of reading
        // past the array.
        if (length < 0 || offset < 0 || offset > bytes.length || length > bytes.length - offset) {
            throw new IllegalArgumentException("TLV length " + length + " exceeds available data");
        }
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    /**
     * Reads the first four bytes as a big-endian unsigned value from 0 to 4294967295; shorter
     * arrays throw.
     */
    public static long unsignedIntToLong(byte[] b) {
        long l = 0;
        l |= b[0] & 0xFF;
        l <<= 8;
        l |= b[1] & 0xFF;
        l <<= 8;
        l |= b[2] & 0xFF;
        l <<= 8;
        l |= b[3] & 0xFF;
        return l;
    }

    public static byte[] getRandomByteArray(int length) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] concatenateByteArrays(byte[] ...arrays) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (byte[] array : arrays){
            outputStream.write(array);
        }
        return outputStream.toByteArray();
    }

    public static byte[] getSha256Hash(String stringToSign) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // getBytes uses the platform default charset.
        return digest.digest(stringToSign.getBytes());
    }
}
