/*
 * Computes MD5 digests as hex strings, either for a file's contents or for a string's bytes. Files
 * are streamed through the digest in 32 KiB reads, and the elapsed time is logged. A missing
 * algorithm or an I/O error is logged and gives null.
 */
package com.telteno.mobile.sync.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.telteno.mobile.backend.request.HexEncoder;

import junit.framework.Assert;

public abstract class HashUtil {

    private static final String logTag = HashUtil.class.getSimpleName();

    public static String getFileMd5(final String path) {
        return computeFileMd5(path);
    }

    private static byte[] readDigest(final FileInputStream fileInputStream, final MessageDigest digest) throws IOException {
        // Bytes are read in 32 KiB windows, so a large file never has to be fully in memory.
        int bites = 32 * 1024; // Read window size
        byte[] bytes = new byte[bites];

        int len;
        do {
            len = fileInputStream.read(bytes);
            // Reads that return no bytes are skipped. The loop ends only at -1, end of file.
            if (len > 0) {
                digest.update(bytes, 0, len);

            }
        } while (len != -1);

        return digest.digest();
    }

    private static String computeFileMd5(final String path) {
        String hexMd5 = null;
        long start = System.currentTimeMillis();

        byte[] digest;
        try {
            MessageDigest digestCreator = MessageDigest.getInstance("MD5");

            FileInputStream fileInputStream = new FileInputStream(path);
            try {
                digest = readDigest(fileInputStream, digestCreator);
            } finally {
                // The stream is closed even when reading throws, before the IOException reaches
                // the catch below.
                fileInputStream.close();
            }

        } catch (NoSuchAlgorithmException e) {
            Logger.error(logTag, "failed to get algorithm: " + e);
            return hexMd5;
        } catch (IOException e) {
            Logger.error(logTag, "io failed: " + e);
            return hexMd5;
        }

        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so every
            // byte gives exactly two lowercase digits. For example, 0x0a becomes 0x10a, which is
            // "10a" and then "0a".
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        hexMd5 = hexString.toString();

        long duration = System.currentTimeMillis() - start;
        Logger.info("DURATION [" + path + "] : ", Long.toString(duration) + " ms");
        return hexMd5;
    }

    public static String getStringMd5(final String text) {

        String result = null;
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.debug(logTag, "Exception while creating digest: " + e.getMessage());
        }

        if (null == digest) {
            Assert.fail("MD5 hash creation from String failed.");
        }
        else {
            // getBytes uses the platform default charset, so for non-ASCII text the hash depends
            // on that charset.
            digest.update(text.getBytes());
            byte[] messageDigest = digest.digest();
            result = HexEncoder.encode(messageDigest);
        }

        return result;
    }
}
