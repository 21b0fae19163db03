/*
 * Declares the app's theme names, of which ThemeOrange is the only one.
 */
package com.ixdavo.catalogapp.util;

public class ThemesManager {

    public enum APP_THEMES {
        ThemeOrange
    }
}
