package com.cyvinia.telugumoviesongs;

/**
 * A running track-info lookup, held by a screen while its progress dialog is up so that it can be
 * cancelled. A cancelled lookup calls none of its listener's methods.
 */
interface TrackInfoLoader {

    boolean cancel(boolean mayInterruptIfRunning);
}
