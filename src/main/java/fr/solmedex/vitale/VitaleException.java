/*
 * Unchecked exception that pairs a message with an integer return code. Every constructor ends in
 * one that fixes codeRetour. The code is given directly, taken from a CodeErreur, or set to
 * ERR_LOGICIEL when another Throwable is wrapped.
 */
package fr.solmedex.vitale;

import fr.solmedex.vitale.model.CodeErreur;

/**
 * Erreur de lecture ou d'initialisation, portant le code retour de la librairie api_lec (cf
 * {@link CodeErreur}).
 */
public class VitaleException extends RuntimeException {

    private final int codeRetour;

    public VitaleException(String message, int codeRetour) {
        super(message);
        this.codeRetour = codeRetour;
    }

    public VitaleException(String message, CodeErreur codeErreur) {
        this(message, codeErreur.getCode());
    }

    public VitaleException(CodeErreur codeErreur) {
        this(codeErreur.getLabel(), codeErreur);
    }

    /**
     * An unlisted code takes the ERR_INCONNUE label as its message but keeps its own number. For
     * example, 42 gives the message "Erreur inconnue" while getCodeRetour() still returns 42.
     */
    public VitaleException(int codeRetour) {
        this(CodeErreur.getError(codeRetour).getLabel(), codeRetour);
    }

    public VitaleException(String message, Throwable cause) {
        super(message, cause);
        this.codeRetour = CodeErreur.ERR_LOGICIEL.getCode();
    }

    public int getCodeRetour() {
        return codeRetour;
    }
}
