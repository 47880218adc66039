/*
 * Reader not found; shares ERR_LECTEUR with NoReaderAvailableException, so only the type separates
 * them.
 */
package fr.solmedex.vitale.internal;

import fr.solmedex.vitale.VitaleException;
import fr.solmedex.vitale.model.CodeErreur;

public class ReaderNotFoundException extends VitaleException {

    public ReaderNotFoundException() {
        super("Reader not Found", CodeErreur.ERR_LECTEUR);
    }
}
