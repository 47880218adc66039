/*
 * Contract for listing readers and reading CPS and Vitale cards. Each call returns an Acknowledge
 * whose status tells whether its data or its error is filled. setPin lets reads proceed without a
 * PIN dialog, as the tests use it.
 */
package fr.solmedex.vitale;

import fr.solmedex.vitale.model.Acknowledge;
import fr.solmedex.vitale.model.InformationAPI;

/**
 * Facade de lecture des cartes Vitale et CPS, obtenue par {@link VitaleFactory}.
 */
public interface VitaleFacade {

    void selectReader(String cardReaderName);

    Acknowledge getAvailableReaders();

    Acknowledge readVitale(boolean selectBeneficiaire);

    Acknowledge readVitaleWithoutCps(boolean selectBeneficiaire);

    Acknowledge readVitaleWithoutCps();

    Acknowledge readVitaleDonneesIdentification(boolean selectBeneficiaire);

    InformationAPI getInformationsAPI();

    String getDictionnaireLibelle(int tableCode, String code, int position);

    DialogProvider getDialogProvider();

    void setPin(char[] pin);
}
