/*
 * Builds the logging settings handed to native initialization. A Builder holds a context, an
 * optional log directory and a minimum LogLevel. build() fills in a default directory and creates
 * an immutable ConfigInfo, which stores the level as its integer value.
 */
package io.agora.proxy.d2d;

import android.content.Context;

public final class ConfigInfo {

    public final Context ApplicationContext;
    public final String LogDir;
    public final int MinLogLevel;

    ConfigInfo(Context context, String logDir, LogLevel minLogLevel) {
        // Keeps the application context, not the context passed in, so the config outlives a
        // short-lived component such as an activity.
        ApplicationContext = context.getApplicationContext();
        LogDir = logDir;
        // The enum is stored as its number, so LOG_WARN becomes 3.
        MinLogLevel = minLogLevel.getLevel();
    }

    public static class Builder {

        private final Context context;

        private String dir =  null;

        private LogLevel level = LogLevel.LOG_WARN;

        public Builder(Context context) {
            this.context = context;
        }

        public ConfigInfo build() {
            if (dir == null) {
                // With no directory set, uses a "dtd_log" folder under the app's internal files
                // directory. The value is written back into the builder, so later builds reuse it.
                this.dir = context.getFilesDir().toString() + "/dtd_log/";
            }
            return new ConfigInfo(context, dir, level);
        }

        /**
         * Sets the minimal debug log level.
         *
         * <p>The default value is {@link LogLevel#LOG_WARN}.
         *
         * @param minLogLevel The minimal debug log level.
         * @return This builder.
         */
        public Builder setMinLogLevel(LogLevel minLogLevel) {
            this.level = minLogLevel;
            return this;
        }

        public Builder setLogDir(String logDir) {
            this.dir = logDir;
            return this;
        }
    }
}
