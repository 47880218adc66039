/*
 * Non-interactive provider whose answers are set in advance. pin and selectBeneficiaire(int) store
 * the answers and return this for chaining, getPin and selectBeneficiaire(List) return them, and
 * any request that would need the user becomes a VitaleException.
 */
package fr.solmedex.vitale.providers;

import fr.solmedex.vitale.DialogProvider;
import fr.solmedex.vitale.VitaleException;
import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.CodeErreur;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoDialogProvider implements DialogProvider {

	private static final Logger log = LoggerFactory.getLogger(NoDialogProvider.class);

	private char[] pin;
	/**
	 * Defaults to 0, the first beneficiary, when never set.
	 */
	private int selectedBeneficiaire;

	public NoDialogProvider() {
		log.debug("noPinProvider");
	}

	@Override
	public char[] getPin(String message) {
		log.debug("getPin() : **** ");
		// Returns the stored array itself, or null if pin was never called.
		return pin;
	}

	public NoDialogProvider pin(char[] pin) {
		this.pin = pin;
		return this;
	}

	public NoDialogProvider selectBeneficiaire(int selectedBeneficiaire) {
		this.selectedBeneficiaire = selectedBeneficiaire;
		return this;
	}

	@Override
	public void showError(String message, CardType cardType) {
		// Thrown with code ERR_INCONNUE and the card type's name prefixed, so cardType must not be
		// null.
		throw new VitaleException(cardType.name() + " : " + message, CodeErreur.ERR_INCONNUE);
	}

	@Override
	public boolean waitUserAction(String message, CardType cardType) {
		// There is no user to insert a card, so every wait request fails with ERR_CARTE_ABSENTE.
		throw new VitaleException(message, CodeErreur.ERR_CARTE_ABSENTE);
	}

	@Override
	public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
		return selectedBeneficiaire;
	}

	@Override
	public void setReaders(List<CardReaderInfo> readers) { }

}
