/*
 * Outcome of the latest auth step; None before any step finishes.
 */
package org.miviza.api;

public enum MiviZaResultType {
	None, Success, Error
}
