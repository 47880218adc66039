/*
 * No reader available, reported as a VitaleException carrying ERR_LECTEUR and a fixed message.
 */
package fr.solmedex.vitale.internal;

import fr.solmedex.vitale.VitaleException;
import fr.solmedex.vitale.model.CodeErreur;

public class NoReaderAvailableException extends VitaleException {

    public NoReaderAvailableException() {
        super("No reader available", CodeErreur.ERR_LECTEUR);
    }
}
