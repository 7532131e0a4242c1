package com.alvoza.helper.utils.filelogger;

/**
 * Defines how a file logger formats each line and names files, both from a timestamp.
 */
public interface FileFormatter {

    String formatLine(long timeMillis, String level, String tag, String line);

    String formatFileName(long timeMillis);
}
