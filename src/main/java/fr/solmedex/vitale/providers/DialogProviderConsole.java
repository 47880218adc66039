/*
 * Console implementation that asks for the PIN, confirmations and the beneficiary choice through
 * Text-IO prompts and prints errors to the terminal. Reader lists are ignored.
 */
package fr.solmedex.vitale.providers;

import fr.solmedex.vitale.DialogProvider;
import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;

import java.io.Console;
import java.util.List;

import org.beryx.textio.TextIO;
import org.beryx.textio.TextIoFactory;

public class DialogProviderConsole implements DialogProvider {

	public DialogProviderConsole() {}

	@Override
	public char[] getPin(String message) {
		TextIO textIO = TextIoFactory.getTextIO();
		// Reads masked input of at least four characters, and Text-IO asks again when the input is
		// shorter.
		String pin = textIO.newStringInputReader().withMinLength(4).withInputMasking(true).read("Code pin de la carte CPS : ");
		return pin.toCharArray();
	}

	@Override
	public void showError(String message, CardType cardType) {
		Console console = System.console();
		// System.console() is null when no terminal is attached, for instance with redirected
		// streams, so the message then goes to standard output.
		if (console == null) {
			System.out.println(message);
		} else {
			console.printf("%s", message);
		}
	}

	@Override
	public boolean waitUserAction(String message, CardType cardType) {
		TextIO textIO = TextIoFactory.getTextIO();
		return textIO.newBooleanInputReader().withInputMasking(false).read(message + ": ");
	}

	@Override
	public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
		StringBuilder message = new StringBuilder();
		message.append("Selectionnez l'index du bénéficiaire : \n");
		for (int i = 0; i < listeBenef.size(); i++) {
			message.append(i).append(" - ").append(listeBenef.get(i).getIdent().getNomUsuel()).append(" ").append(listeBenef.get(i).getIdent().getPrenomUsuel()).append("\n");
		}
		TextIO textIO = TextIoFactory.getTextIO();
		// Accepts only indexes from 0 to size - 1, matching the numbered list; with three
		// beneficiaries that is 0 to 2.
		return textIO.newIntInputReader().withMinVal(0).withMaxVal(listeBenef.size() - 1).withInputMasking(false).read(message.toString());
	}

	@Override
	public void setReaders(List<CardReaderInfo> readers) {}

}
