package fr.allano.vvmandroid.storage;

/**
 * Holds tag name constants only; it has no state or behaviour.
 */
public final class Tags {
    
    /**
     * This is the "trash" tag
     */
    public static final String TRASH = "trash";
    
    /**
     * This is the "favorites" tag
     */
    public static final String FAVORITES = "favorites";
}
