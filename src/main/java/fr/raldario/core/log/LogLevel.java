package fr.raldario.core.log;

/**
 * Severity of a log line, mapped by Logger onto Android's log priorities.
 */
public enum LogLevel {
    DEBUG, INFO, WARNING, ERROR
}
