package com.cyvinia.telugumoviesongs;

/**
 * A playlist manager's last step, stored by name in its preferences: LOADING, EXPANDING and
 * SAVING while running (or stopped while running); FRESH, EXPANDED and SAVED on success; STALE,
 * NOT_FOUND and the ERROR_ constants on failure; the CANCELLED_ constants when stopped; UNKNOWN
 * when nothing is stored.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
