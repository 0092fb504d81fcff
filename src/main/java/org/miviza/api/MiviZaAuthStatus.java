/*
 * Names which auth step last ran; None until construction starts.
 */
package org.miviza.api;

public enum MiviZaAuthStatus {
	None, Initial, Login, Logout, Binding
}
