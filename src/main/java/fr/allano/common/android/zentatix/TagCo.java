/*
 * Sends page views and click events to one shared ZentaTix tracker. Each send adds its own keys,
 * then the common site, OS, environment and consent keys via addData, then calls sendData. While
 * skipStats is true, nothing is added or sent.
 */
package fr.allano.common.android.zentatix;

import android.content.Context;

import com.zentatix.lib.ZentaTix;

/**
 * Static facade over one shared ZentaTix. init must run before any send call, since TC is used
 * without a null check.
 */
public class TagCo {

    private static ZentaTix TC = null;
    private static boolean skipStats = false;

    /**
     * Later calls are ignored even if they pass another context, because TC is created only once.
     */
    public static void init(Context context) {
        if (TC == null) {
            // Both IDs are parsed from fixed string literals, so a non-numeric literal would throw
            // NumberFormatException here.
            int TC_SITE_ID = Integer.parseInt("3550");
            int TC_CONTAINER_ID = Integer.parseInt("5");
            TC = new ZentaTix(TC_SITE_ID, TC_CONTAINER_ID, context);
        }
    }

    public static boolean isSkipStats() {
        return skipStats;
    }

    public static void setSkipStats(boolean skipStats) {
        TagCo.skipStats = skipStats;
    }

    public static void sendPageEvent(String univers, String parcours, String categorie, String page) {
        if (!isSkipStats()) {
            TC.addData("#UNIVERS#", univers);
            TC.addData("#PARCOURS#", parcours);
            TC.addData("#PAGECATEGORIE#", categorie);
            TC.addData("#PAGE#", page);
            // The common keys are added after the event keys and before sendData, so each send
            // carries both sets.
            addData();
            TC.sendData();
        }
    }

    public static void sendClickEvent(String actionClick, String categorieClick, String nomClick) {
        if (!isSkipStats()) {
            TC.addData("#EVENT#", "CLIC");
            TC.addData("#ACTIONCLIC#", actionClick);
            TC.addData("#CATEGORIECLIC#", categorieClick);
            TC.addData("#NOMCLIC#", nomClick);
            addData();
            TC.sendData();
        }
    }

    private static void addData() {
        if (!isSkipStats()) {
            TC.addData("#SITE#", "Messagerie_vocale_visuelle_vvm");
            TC.addData("#XT_OS#", "Android");
            TC.addData("#ENV#", "PROD");
            TC.addData("#VERSION_TCK#", "1");
            TC.addData("#OPT_IN_ANALYTICS#", "TRUE");
        }
    }
}
