package fr.solmedex.vitale.model.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Période de droits, libellée par la table des droits.
 */
@Getter
@Setter
public class TAsnPeriodeDroits {
    private String debut;
    private String fin;
    @Dictionnaire(table = Dictionnaire.Table.TABLE_DROIT)
    private String periodeLibelle;
}
