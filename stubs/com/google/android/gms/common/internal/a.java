/*
 * Stand-in for Google Play services' obfuscated API client class, which no registry serves as a
 * jar; SettingsBuilder's event constructor only keeps it.
 */
package com.google.android.gms.common.internal;

public class a {
}
