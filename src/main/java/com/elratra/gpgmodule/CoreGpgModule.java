package com.elratra.gpgmodule;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Logging and file helpers of the gpg module.
 */
public class CoreGpgModule {

    private static final String TAG = CoreGpgModule.class.getSimpleName();

    public static void writeLog(String tag, String message, int level) {
    }

    public static void writeLogError(String tag, Exception exception) {
    }

    /**
     * Returns the whole file as UTF-8 text, or "" when it cannot be read.
     */
    public static String readFile(File file) {
        try {
            return new String(readBytes(file), "UTF-8");
        } catch (Exception e) {
            writeLogError(TAG, e);
            return "";
        }
    }

    /**
     * Overwrites the file with the text in UTF-8.
     */
    public static void writeFile(File file, String text) throws Exception {
        // Creates the file or truncates it. The stream is closed even when the write throws.
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(text.getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }

    /**
     * True when the file holds a control character that text does not (e.g. a binary key rather
     * than an armored one), or when it cannot be read.
     */
    public static boolean isBinaryFile(File file) {
        try {
            for (byte b : readBytes(file)) {
                // Bytes 0x80 and up are negative in Java, so UTF-8 multi-byte text passes. Only
                // 0x00–0x1F other than tab, LF, FF and CR count as binary.
                if (b >= 0 && b < 0x20 && b != '\t' && b != '\n' && b != '\r' && b != '\f') {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            writeLogError(TAG, e);
            return true;
        }
    }

    private static byte[] readBytes(File file) throws Exception {
        // The array is sized from length() before reading. readFully throws if the file is shorter
        // than that by then.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream dis = new DataInputStream(new FileInputStream(file));
        try {
            dis.readFully(bytes);
        } finally {
            dis.close();
        }
        return bytes;
    }
}
