/*
 * Stand-in for Google Play services' obfuscated client class, which no registry serves as a jar.
 * It only gives SettingsBuilder's three-argument constructor the type of its client.
 */
package com.google.android.gms.common.internal;

public class a {
}
