/*
 * Wrong PIN, with the same code as NoPinException, so only the type separates them.
 */
package fr.solmedex.vitale.internal;

import fr.solmedex.vitale.VitaleException;
import fr.solmedex.vitale.model.CodeErreur;

public class BadPinException extends VitaleException {

    public BadPinException() {
        super("Incorrect pin provided", CodeErreur.ERR_PINCODE_INACTIF);
    }
}
