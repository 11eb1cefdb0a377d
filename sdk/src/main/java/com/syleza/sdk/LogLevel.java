package com.syleza.sdk;

/**
 * {@code LogLevel} specifies what kind of logs surface up to the console.
 */
public enum LogLevel {

    /**
     * Level used by every log call in these classes.
     */
    INCLUDE_LOCAL_DEBUG,

    GCM,

    DEVELOPER_ERRORS,

    DEBUG,

    SETTINGS,

    AIQP,

    IN_APP;

}
