/*
 * Combines the CPS PIN frame and the Vitale frame behind one DialogProvider. The facade and reader
 * lists go to both frames, PIN entry goes to the CPS frame, the beneficiary choice goes to the
 * Vitale frame, and messages go to the frame that matches the card type.
 */
package fr.solmedex.vitale.providers;

import fr.solmedex.vitale.DialogProvider;
import fr.solmedex.vitale.VitaleFacade;
import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;

import java.util.List;

public class DialogProviderPopup implements DialogProvider {

	/**
	 * Both frames are built when the provider is created, before any facade is registered.
	 */
	private CpsPinProviderFrame cpsProvider = new CpsPinProviderFrame();
	private VitaleProviderFrame vitaleProvider = new VitaleProviderFrame();

	public DialogProviderPopup() {}

	@Override
	public void registerFacade(VitaleFacade facade) {
		cpsProvider.registerFacade(facade);
		vitaleProvider.registerFacade(facade);
	}

	@Override
	public void setReaders(List<CardReaderInfo> readers) {
		cpsProvider.setReaders(readers);
		vitaleProvider.setReaders(readers);
	}

	@Override
	public char[] getPin(String message) {
		return cpsProvider.getPin(message);
	}

	@Override
	public void showError(String message, CardType cardType) {
		String htmlMessage = formatToHtml(message);
		// Any card type other than VITALE, including null, goes to the CPS frame.
		if (cardType == CardType.VITALE) {
			vitaleProvider.showError(htmlMessage, cardType);
		} else {
			cpsProvider.showError(htmlMessage, cardType);
		}
	}

	private String formatToHtml(String message) {
		// Wraps the text in HTML so that Swing labels render line breaks; "a\nb" becomes
		// <html>a<br/>b</html>.
		return "<html>" + message.replace("\n", "<br/>") + "</html>";
	}

	@Override
	public boolean waitUserAction(String message, CardType cardType) {
		String htmlMessage = formatToHtml(message);
		if (cardType == CardType.VITALE) {
			return vitaleProvider.waitUserAction(htmlMessage, cardType);
		} else {
			return cpsProvider.waitUserAction(htmlMessage, cardType);
		}
	}

	@Override
	public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
		return vitaleProvider.selectBeneficiaire(listeBenef);
	}

}
