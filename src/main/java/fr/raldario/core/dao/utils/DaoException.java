package fr.raldario.core.dao.utils;

/**
 * A data access failure (local database or server). Unchecked, so that the same DAO calls may
 * stand inside or outside a catch of it.
 */
public class DaoException extends RuntimeException {

    public DaoException(String pMessage) {
        super(pMessage);
    }

    public DaoException(Throwable pCause) {
        super(pCause);
    }
}
