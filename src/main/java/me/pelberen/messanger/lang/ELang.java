/*
 * Maps the app's two language codes to Locales and picks one from the device locale.
 */
package me.pelberen.messanger.lang;

import java.util.Locale;

public enum ELang {
    de(Locale.GERMAN),
    en(Locale.ENGLISH);

    private Locale locale;

    ELang(Locale locale){
        this.locale = locale;
    }

    public static String getDefaultLang(){
        String lang = Locale.getDefault().toString();
        // "en_US" gives "en"; any locale without "en" in its text gives "de".
        return lang.contains("en") ? en.name() : de.name();
    }

    public Locale getLocale() {
        return locale;
    }
}
