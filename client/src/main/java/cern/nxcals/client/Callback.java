/*
 * Marker type for completion handlers that receive a publish result and an exception.
 */
package cern.nxcals.client;

import java.util.function.BiConsumer;

interface Callback<R extends Result, E extends Exception> extends BiConsumer<R, E> {
}
