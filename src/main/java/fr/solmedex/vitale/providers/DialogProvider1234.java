/*
 * Dialog provider that needs no user: it always answers the PIN 1234, confirms every requested
 * action, ignores errors and reader lists, and returns null for the beneficiary choice.
 */
package fr.solmedex.vitale.providers;

import fr.solmedex.vitale.DialogProvider;
import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;

import java.util.List;

public class DialogProvider1234 implements DialogProvider {

	public DialogProvider1234() {}

	@Override
	public char[] getPin(String message) {
		// A new array is built on each call, so a caller may clear it without affecting later
		// calls.
		return "1234".toCharArray();
	}

	@Override
	public void showError(String message, CardType cardType) {
		return;
	}

	@Override
	public boolean waitUserAction(String message, CardType cardType) {
		return true;
	}

	@Override
	public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
		return null;
	}

	@Override
	public void setReaders(List<CardReaderInfo> readers) {}

}
