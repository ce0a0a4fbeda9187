package com.ixtenix.mtl.barakallah;

/**
 * Status of the last request handled by the playlist manager. It is stored by name in the
 * manager's preferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    /** No request handled yet. */
    UNKNOWN,
    /** A load is running. */
    LOADING,
    /** The saved playlist was loaded and is recent enough to use. */
    FRESH,
    /** The saved playlist is older than the allowed age. */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    /** The saved playlist could not be read. */
    ERROR_LOADING,
    /** The load was cancelled. */
    CANCELLED_LOADING,
    /** An expansion is running. */
    EXPANDING,
    /** The playlist was expanded. */
    EXPANDED,
    /** The playlist could not be expanded. */
    ERROR_EXPANDING,
    /** The expansion was cancelled. */
    CANCELLED_EXPANDING,
    /** A save is running. */
    SAVING,
    /** The playlist was saved. */
    SAVED,
    /** The playlist could not be saved. */
    ERROR_SAVING
}
