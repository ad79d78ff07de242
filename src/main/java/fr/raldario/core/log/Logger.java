package fr.raldario.core.log;

import android.content.Context;
import android.util.Log;

import fr.raldario.core.dao.environment.Environment;

/**
 * Writes the application's log lines to Android's log. The tag is the caller's class, and the
 * laboratory client of the environment, when there is one, prefixes the message.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(LogLevel pLevel, Context pContext, Environment pEnvironment, String pMessage) {
        log(pLevel, pContext, pEnvironment, pMessage, Logger.class, null);
    }

    public static void log(LogLevel pLevel, Context pContext, Environment pEnvironment, String pMessage,
                           Class<?> pClass, String pMethod) {
        String tag = pClass.getSimpleName().isEmpty() ? pClass.getName() : pClass.getSimpleName();
        String message = (pEnvironment != null && pEnvironment.getClient() != null ? "[" + pEnvironment.getClient() + "] " : "")
                + (pMethod != null ? pMethod + ": " : "") + pMessage;
        switch (pLevel) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARNING:
                Log.w(tag, message);
                break;
            default:
                Log.e(tag, message);
        }
    }
}
