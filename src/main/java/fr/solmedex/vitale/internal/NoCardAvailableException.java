/*
 * Missing card, reported as a VitaleException carrying ERR_CARTE_ABSENTE and a fixed message.
 */
package fr.solmedex.vitale.internal;

import fr.solmedex.vitale.VitaleException;
import fr.solmedex.vitale.model.CodeErreur;

public class NoCardAvailableException extends VitaleException {

    public NoCardAvailableException() {
        super("No card available", CodeErreur.ERR_CARTE_ABSENTE);
    }
}
