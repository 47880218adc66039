/*
 * Lists the French messages shown to the user for a missing reader, a missing card, a failed
 * initialization, a wrong PIN and a missing PIN; getMessage returns each constant's text.
 */
package fr.solmedex.vitale;

/**
 * Erreurs applicatives
 *
 */
public enum Errors {

    NO_READER("Veuillez brancher un lecteur de carte et insérer une carte."),
    NO_CARD("Veuillez insérer une carte."),
    INIT_ERROR("Erreur, relancez le programme avec un lecteur branché et configuré."),
    PIN_ERROR("Code pin incorrect."),
    NO_PIN_ERROR("Veuillez saisir un code pin.");

    private String message;

    Errors(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
