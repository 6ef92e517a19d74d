/*
 * Loads the bundle once, for the default locale, when the class is first used. getText never
 * throws for an unknown key and returns the key itself instead.
 */
package com.webperfcenter.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts, from texts.properties beside this class. A missing key is its own text.
 */
public class TextFactory {
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("com.webperfcenter.util.texts");

    public static String getText(String key) {
        try {
            return TEXTS.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
