/*
 * Log severity levels, each with an integer value that ConfigInfo stores for initialization.
 */
package io.agora.proxy.d2d;

public enum LogLevel {
    LOG_DEBUG(1),
    LOG_INFO(2),
    LOG_WARN(3),
    LOG_ERROR(4),
    LOG_NONE(255);

    private int _level;

    LogLevel(int level) {
        this._level = level;
    }

    public int getLevel() {
        return _level;
    }
}
