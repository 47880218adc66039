package fr.solmedex.vitale;

import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;

import java.util.List;

/**
 * Dialogues avec l'utilisateur demandés par la facade : code pin, messages, insertion d'une carte
 * et choix du bénéficiaire.
 */
public interface DialogProvider {

    char[] getPin(String message);

    void showError(String message, CardType cardType);

    boolean waitUserAction(String message, CardType cardType);

    Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef);

    void setReaders(List<CardReaderInfo> readers);

    default void registerFacade(VitaleFacade facade) {
    }
}
