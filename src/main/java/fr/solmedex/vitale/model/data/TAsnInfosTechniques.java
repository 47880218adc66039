/*
 * Technical data for the card: serial number, test-card flag, and regime, fund and centre codes.
 * The fund and centre each have a label filled from its Dictionnaire table. The sansDialogue test
 * shows that the centre label can stay null.
 */
package fr.solmedex.vitale.model.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Informations techniques de la carte et organisme qui l'a émise.
 */
@Getter
@Setter
public class TAsnInfosTechniques {
    private String numSerie;
    private boolean carteDeTest;
    private String codeRegime;
    private String caisse;
    @Dictionnaire(table = Dictionnaire.Table.TABLE_CAISSE)
    private String caisseLibelle;
    private String centreCarte;
    @Dictionnaire(table = Dictionnaire.Table.TABLE_CENTRE)
    private String centreCarteLibelle;
}
