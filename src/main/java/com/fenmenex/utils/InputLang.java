/*
 * Holds a fixed table pairing short language codes with numeric ids and looks up one from the
 * other. getLangList() builds the table, and both lookup methods take that list as input and scan
 * it in order, returning the first match or a sentinel when nothing matches. Instances can only be
 * made inside this class, so every entry comes from the table below.
 */
package com.fenmenex.utils;

import java.util.ArrayList;

public class InputLang {

    /**
     * Package-private, so other classes in this package can read and change both fields directly;
     * within this class they are read through the private getters.
     */
    String code;
    long id;

    // get languages list
    public static ArrayList<InputLang> getLangList() {
        // A new list is built on every call, so a caller that edits its copy does not change what
        // later callers get.
        ArrayList<InputLang> langList = new ArrayList<>();
        // Ids start at 50259 and rise by exactly one per entry through 50357 at the end, 99
        // entries in all, so list position i holds id 50259 + i.
        langList.add(new InputLang("en", 50259L));
        langList.add(new InputLang("zh", 50260L));
        langList.add(new InputLang("de", 50261L));
        langList.add(new InputLang("es", 50262L));
        langList.add(new InputLang("ru", 50263L));
        langList.add(new InputLang("ko", 50264L));
        langList.add(new InputLang("fr", 50265L));
        langList.add(new InputLang("ja", 50266L));
        langList.add(new InputLang("pt", 50267L));
        langList.add(new InputLang("tr", 50268L));
        langList.add(new InputLang("pl", 50269L));
        langList.add(new InputLang("ca", 50270L));
        langList.add(new InputLang("nl", 50271L));
        langList.add(new InputLang("ar", 50272L));
        langList.add(new InputLang("sv", 50273L));
        langList.add(new InputLang("it", 50274L));
        langList.add(new InputLang("id", 50275L));
        langList.add(new InputLang("hi", 50276L));
        langList.add(new InputLang("fi", 50277L));
        langList.add(new InputLang("vi", 50278L));
        langList.add(new InputLang("he", 50279L));
        langList.add(new InputLang("uk", 50280L));
        langList.add(new InputLang("el", 50281L));
        langList.add(new InputLang("ms", 50282L));
        langList.add(new InputLang("cs", 50283L));
        langList.add(new InputLang("ro", 50284L));
        langList.add(new InputLang("da", 50285L));
        langList.add(new InputLang("hu", 50286L));
        langList.add(new InputLang("ta", 50287L));
        langList.add(new InputLang("no", 50288L));
        langList.add(new InputLang("th", 50289L));
        langList.add(new InputLang("ur", 50290L));
        langList.add(new InputLang("hr", 50291L));
        langList.add(new InputLang("bg", 50292L));
        langList.add(new InputLang("lt", 50293L));
        langList.add(new InputLang("la", 50294L));
        langList.add(new InputLang("mi", 50295L));
        langList.add(new InputLang("ml", 50296L));
        langList.add(new InputLang("cy", 50297L));
        langList.add(new InputLang("sk", 50298L));
        langList.add(new InputLang("te", 50299L));
        langList.add(new InputLang("fa", 50300L));
        langList.add(new InputLang("lv", 50301L));
        langList.add(new InputLang("bn", 50302L));
        langList.add(new InputLang("sr", 50303L));
        langList.add(new InputLang("az", 50304L));
        langList.add(new InputLang("sl", 50305L));
        langList.add(new InputLang("kn", 50306L));
        langList.add(new InputLang("et", 50307L));
        langList.add(new InputLang("mk", 50308L));
        langList.add(new InputLang("br", 50309L));
        langList.add(new InputLang("eu", 50310L));
        langList.add(new InputLang("is", 50311L));
        langList.add(new InputLang("hy", 50312L));
        langList.add(new InputLang("ne", 50313L));
        langList.add(new InputLang("mn", 50314L));
        langList.add(new InputLang("bs", 50315L));
        langList.add(new InputLang("kk", 50316L));
        langList.add(new InputLang("sq", 50317L));
        langList.add(new InputLang("sw", 50318L));
        langList.add(new InputLang("gl", 50319L));
        langList.add(new InputLang("mr", 50320L));
        langList.add(new InputLang("pa", 50321L));
        langList.add(new InputLang("si", 50322L));
        langList.add(new InputLang("km", 50323L));
        langList.add(new InputLang("sn", 50324L));
        langList.add(new InputLang("yo", 50325L));
        langList.add(new InputLang("so", 50326L));
        langList.add(new InputLang("af", 50327L));
        langList.add(new InputLang("oc", 50328L));
        langList.add(new InputLang("ka", 50329L));
        langList.add(new InputLang("be", 50330L));
        langList.add(new InputLang("tg", 50331L));
        langList.add(new InputLang("sd", 50332L));
        langList.add(new InputLang("gu", 50333L));
        langList.add(new InputLang("am", 50334L));
        langList.add(new InputLang("yi", 50335L));
        langList.add(new InputLang("lo", 50336L));
        langList.add(new InputLang("uz", 50337L));
        langList.add(new InputLang("fo", 50338L));
        langList.add(new InputLang("ht", 50339L));
        langList.add(new InputLang("ps", 50340L));
        langList.add(new InputLang("tk", 50341L));
        langList.add(new InputLang("nn", 50342L));
        langList.add(new InputLang("mt", 50343L));
        langList.add(new InputLang("sa", 50344L));
        langList.add(new InputLang("lb", 50345L));
        langList.add(new InputLang("my", 50346L));
        langList.add(new InputLang("bo", 50347L));
        langList.add(new InputLang("tl", 50348L));
        langList.add(new InputLang("mg", 50349L));
        langList.add(new InputLang("as", 50350L));
        langList.add(new InputLang("tt", 50351L));
        // The one three-letter code in the table; code length is not fixed.
        langList.add(new InputLang("haw", 50352L));
        langList.add(new InputLang("ln", 50353L));
        langList.add(new InputLang("ha", 50354L));
        langList.add(new InputLang("ba", 50355L));
        langList.add(new InputLang("jw", 50356L));
        langList.add(new InputLang("su", 50357L));

        return langList;
    }

    /**
     * Private, so only getLangList() creates entries.
     */
    private InputLang(String code, long id) {
        this.code = code;
        this.id = id;
    }

    /**
     * Linear search over the given list; the int argument is widened to long for the comparison.
     * Returns an empty string, not null, when no entry has that id, e.g. 50358 or any negative
     * value.
     */
    public static String getLanguageCodeById(ArrayList<InputLang> inputLangs, int langId) {

        // An empty list skips the loop and falls through to the empty string.
        for (InputLang lang : inputLangs) {
            if (lang.getId() == langId) {
                return lang.getCode();
            }
        }
        return "";
    }
    /**
     * Matching is exact and case-sensitive, so "EN" does not find "en"; a null lang matches
     * nothing because equals(null) is false, giving -1.
     */
    public static int getIdForLanguage(ArrayList<InputLang> inputLangs, String lang) {
        for (InputLang idLang : inputLangs) {
            if (idLang.getCode().equals(lang)) {
                // The narrowing cast keeps the value, since every id in the table (at most 50357)
                // fits in an int.
                return (int)idLang.getId();
            }
        }
        // -1 is the not-found result; no entry in the table has a negative id.
        return -1;
    }
    /**
     * Getters are private; outside callers reach codes and ids only through the two lookups or the
     * package-private fields.
     */
    private long getId() {
        return id;
    }

    private String getCode() {
        return code;
    }
}
