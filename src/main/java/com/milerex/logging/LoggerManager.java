package com.milerex.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the location engine's loggers. slf4j-android binds them to android.util.Log.
 */
public class LoggerManager {
    public static Logger getLogger(Class<?> cls) {
        return LoggerFactory.getLogger(cls);
    }
}
