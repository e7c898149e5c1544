/*
 * Fixes the callback's type parameters to the base result and any exception.
 */
package cern.nxcals.client;

interface DefaultCallback extends Callback<Result, Exception> {
}
