/*
 * Missing PIN, with the same code as BadPinException, so only the type separates them.
 */
package fr.solmedex.vitale.internal;

import fr.solmedex.vitale.VitaleException;
import fr.solmedex.vitale.model.CodeErreur;

public class NoPinException extends VitaleException {

    public NoPinException() {
        super("No pin provided", CodeErreur.ERR_PINCODE_INACTIF);
    }
}
