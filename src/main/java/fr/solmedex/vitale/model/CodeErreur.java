/*
 * Maps the library's integer return codes to constants that carry a French label. The codes are
 * not contiguous: 12 to 17 and 23 to 29 have no constant. getError does a linear search by code
 * and falls back to ERR_INCONNUE, so any other value, including 0 or a negative one, gives code 99
 * and its label. VitaleException builds its default message from these labels.
 */
package fr.solmedex.vitale.model;

import java.util.Arrays;

/**
 * Codes retour de la librairie api_lec : de 1 à 99 une erreur, au-delà de 100 un avertissement.
 */
public enum CodeErreur {

    ERR_TIMEOUT(1, "Aucune carte présentée dans le temps imparti"),
    ERR_CARTE_ABSENTE(2, "Carte absente"),
    ERR_CARTE_INCORRECTE(3, "Carte incorrecte"),
    ERR_CARTE_INCONNUE(4, "Carte inconnue"),
    ERR_CARTE_MUETTE(5, "Carte muette"),
    ERR_CARTE_NON_CONCORDANTE(6, "La carte vitale a changé pendant la lecture"),
    ERR_PINCODE_INACTIF(7, "Code pin non présenté ou incorrect"),
    ERR_LECTEUR(8, "Lecteur de carte introuvable"),
    ERR_LEC_NON_DETECT(9, "Aucun lecteur de carte détecté"),
    ERR_SESSION_OUVERTE(10, "Session déjà ouverte"),
    ERR_SESSION_INCONNUE(11, "Session inconnue"),
    ERR_INIT_LIB(18, "Impossible de charger la librairie api_lec"),
    ERR_INIT_FICHIER(19, "Fichier de configuration api_lec.ini introuvable"),
    ERR_INIT_HAB(20, "Table d'habilitation introuvable"),
    ERR_INIT_TABLE(21, "Table du lecteur introuvable"),
    ERR_VERSION_LIB(22, "Version de la librairie api_lec non supportée"),
    /**
     * VitaleException assigns this code whenever it wraps another Throwable.
     */
    ERR_LOGICIEL(30, "Erreur logicielle"),
    ERR_INCONNUE(99, "Erreur inconnue");

    private final int code;
    private final String label;

    CodeErreur(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Scans all 18 constants. The first constant with an equal code wins, and the fallback is
     * never null.
     */
    public static CodeErreur getError(int code) {
        return Arrays.stream(values()).filter(c -> c.code == code).findFirst().orElse(ERR_INCONNUE);
    }
}
