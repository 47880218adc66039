/*
 * Mandatory insurance data of one beneficiary. Each field annotated with Dictionnaire holds the
 * label looked up from the code next to it in the named table. listePeriodesDroits may be null,
 * which LectureCarte checks before iterating.
 */
package fr.solmedex.vitale.model.data;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Assurance maladie obligatoire du bénéficiaire et ses périodes de droits.
 */
@Getter
@Setter
public class TAsnAmo {
    private String codeRegime;
    private String caisse;
    private String codeCaisse;
    @Dictionnaire(table = Dictionnaire.Table.TABLE_CAISSE)
    private String codeCaisseLibelle;
    private String codeCentre;
    @Dictionnaire(table = Dictionnaire.Table.TABLE_CENTRE)
    private String codeCentreLibelle;
    private String codeGestion;
    @Dictionnaire(table = Dictionnaire.Table.TABLE_GESTION)
    private String codeGestionLibelle;
    private List<TAsnPeriodeDroits> listePeriodesDroits;
}
