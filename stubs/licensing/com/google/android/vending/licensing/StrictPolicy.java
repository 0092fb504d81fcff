/*
 * Stand-in for Google Play licensing (a licence server, not part of this project).
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
