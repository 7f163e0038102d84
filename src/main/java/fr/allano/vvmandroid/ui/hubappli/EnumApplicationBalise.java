package fr.allano.vvmandroid.ui.hubappli;

/**
 * Enumération des balises XML des applications
 * 
 */
public enum EnumApplicationBalise {

    /** URL de l'application à télécharger */
    XML_BALISE_URL("url"),
    /** URL de l icon de l'application à télécharger */
    XML_BALISE_URLICON("icon_url"),
    /** Nom de l'application à télécharger */
    XML_BALISE_NAME("name"),
    /** Nom du package de l'application à télécharger */
    XML_BALISE_PACKAGE("package"),
    /** Numéro de version de l'application à télécharger */
    XML_BALISE_VERSION("version");

    private String nodeName;

    /**
     * Each constant maps to one XML tag name, and that name is matched exactly by
     * getEnumFromBaliseName.
     */
    private EnumApplicationBalise(String name) {
        this.nodeName = name;
    }

    /**
     * getBaliseName Retourne le nom de la balise.
     * 
     * @return nodeName
     */
    public String getBaliseName() {
        return this.nodeName;
    }

    /**
     * Retourne la balise correspondante à un nom de balise
     * 
     * @param String
     *            baliseName
     * @return EnumApplicationBalise
     */
    public static EnumApplicationBalise getEnumFromBaliseName(String baliseName) {
        // The match is exact and case-sensitive. An unknown or null name returns null, so callers
        // must handle null.
        for (EnumApplicationBalise balise : EnumApplicationBalise.values()) {
            if (balise.getBaliseName().equals(baliseName)) {
                return balise;
            }
        }
        return null;
    }
}
