/*
 * Static logging gate in front of an SLF4J Logger, plus log-file housekeeping. All state is
 * class-wide. setLogger must supply the logger before any call gets past its gate. The enabled,
 * infoEnabled and debugMode flags decide which calls reach the logger. Outside debug mode the
 * command-logging methods drop, or rewrite, messages whose arguments match fixed hex strings.
 * deleteOldLogs and logFileDetails work on files directly and never use the logger.
 */
package com.dorvovan.mdbservice.log;

import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.dorvovan.mdbservice.protocol.MessageBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class LogHelper {

    private static Logger logger;
    /**
     * Starts false, so every method gated on enabled stays silent until setEnabled(true) is
     * called; logInfo and logWhenDebug check other flags instead.
     */
    private static boolean enabled = false;
    private static boolean infoEnabled = true;
    private static boolean debugMode = false;
    private static boolean verbose = false;

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void logFileDetails() {
        // Get the external storage directory
        File directory = new File(Environment.getExternalStorageDirectory(), "mdbServiceLog");

        // Check if the directory exists
        if (directory.exists() && directory.isDirectory()) {
            // Get all files in the directory
            File[] files = directory.listFiles();

            if (files != null) {
                for (File file : files) {
                    // Log file details
                    Log.d("FileUtils", "File Name: " + file.getName());
                    Log.d("FileUtils", "File Path: " + file.getAbsolutePath());
                    // Integer division rounds down, so a 1,500-byte file shows as 1 k and anything
                    // under 1,024 bytes as 0 k.
                    Log.d("FileUtils", "File size: " + file.length()/1024 +" k");

                    try {
                        // Get the creation time of the file
                        long creationTime = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
                        String formattedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(creationTime);

                        // Print the creation time
                        Log.d("FileUtils", "File create time: " + formattedTime);
                    } catch (IOException e) {
                        Log.e("FileUtils", "Failed to get creation time for file: " + file.toPath(), e);
                    }
                }
            } else {
                Log.e("FileUtils", "Failed to list files in directory: " + directory.getAbsolutePath());
            }
        } else {
            Log.e("FileUtils", "Directory does not exist or is not a directory: " + directory.getAbsolutePath());
        }
    }

    /**
     * Outside debug mode, when cmd is one of the three codes, args[1] must exist and be non-null
     * or the check below throws; for other codes args[1] is never read.
     */
    public static void logCommand(byte cmd, String format, Object... args) {
        if (!isEnabled()) return;

        if (isDebugMode()) {
            logger.debug(format, args);
        } else {
            // Outside debug mode, "00" replies to commands 0x12, 0x62 and 0x6A are not logged
            if ((cmd != 18 && cmd != 98 && cmd != 106) || !args[1].equals("00")) {
                logger.debug(format, args);
            }
        }
    }

    private static long retentionDays = 7;
    public static void deleteOldLogs(String logDirectoryPath) {
        File logDirectory = new File(logDirectoryPath);
        if (!logDirectory.exists() || !logDirectory.isDirectory()) {
            System.out.println("Log directory does not exist: " + logDirectoryPath);
            return;
        }

        // retentionDays is a long, so the product is computed in long: 7 days gives 604,800,000 ms
        // before now.
        long cutoffTime = System.currentTimeMillis() - (retentionDays * 24 * 60 * 60 * 1000); // Cutoff time in milliseconds
        List<File> filesToDelete = new ArrayList<>();

        File[] logFiles = logDirectory.listFiles();
        if (logFiles != null) {
            for (File file : logFiles) {
                // Only regular files with this prefix count, and only if last modified strictly
                // before the cutoff; other files are left alone.
                if (file.isFile() && file.getName().startsWith("mdbService.roll.")) {
                    if (file.lastModified() < cutoffTime) {
                        filesToDelete.add(file);
                    }
                }
            }
        }

        for (File oldLogFile : filesToDelete) {
            // A failed delete is only printed; nothing is thrown and the remaining files are still
            // tried.
            if (oldLogFile.delete()) {
                System.out.println("Deleted old log file: " + oldLogFile.getAbsolutePath());
            } else {
                System.out.println("Failed to delete old log file: " + oldLogFile.getAbsolutePath());
            }
        }
    }

    public static void logFiltered(String format, Object arg1) {
        if (!isEnabled()) return;

        if (isDebugMode()) {
            logger.debug(format, arg1);
        } else if (!arg1.equals("1212") && !arg1.equals("0B0B") && !arg1.equals("6262") && !arg1.equals("6A6A") && !arg1.equals("3333") && !arg1.equals("0133") && !arg1.equals("0033") && !arg1.equals("00")) {
            logger.debug(format, arg1);
        }
    }

    public static void logDebugFormatted(String format, Object... args) {
        if (!isEnabled()) return;

        logger.debug(format, args);
    }

    public static void setLogger(Logger logger) {
        LogHelper.logger = logger;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void logDebug(String msg) {
        if (!isEnabled()) return;

        logger.debug(msg);
    }

    /**
     * Checks only debugMode, so it logs even while enabled is false.
     */
    public static void logWhenDebug(String format, Object... args) {
        if (!isDebugMode()) return;

        logger.debug(format, args);
    }

    /**
     * Checks only infoEnabled, which starts true, so this call reaches the logger by default and
     * needs setLogger to have run first.
     */
    public static void logInfo(String format, Object... args) {
        if (!isInfoEnabled()) return;

        logger.info(format, args);
    }

    public static void logCommandFiltered(String format, Object... args) {
        if (!isEnabled()) return;

        if (isDebugMode()) {
            logger.debug(format, args);
        } else {
            // The check runs before the rewrite below, so the "00" produced from "0000" is still
            // logged.
            if (args[1].equals("1212") || args[1].equals("0B0B") || args[1].equals("6262") || args[1].equals("6A6A") || args[1].equals("3333") || args[1].equals("0808") || args[1].equals("3030") || args[1].equals("4242") || args[1].equals("00")) {
                return;
            }

            // Edits the caller's array in place: args[1] "0000" becomes args[0] "1" and args[1]
            // "00".
            if (args[1].equals("0000")) {
                args[0] = "1";
                args[1] = "00";
            } else {
                // Any other value must be a String or the cast throws; the formatted result
                // replaces it in the same array.
                String command = (String) args[1];
                String update = MessageBuilder.formatHexPairs(command);
                args[1] = update;
            }

            logger.debug(format, args);
        }

    }

    public static boolean isInfoEnabled() {
        return infoEnabled;
    }

    public static void setInfoEnabled(boolean enable) {
        infoEnabled = enable;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setVerbose(boolean status) {
        verbose = status;
    }

}
