package fr.solmedex.vitale.model.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Bénéficiaire de la carte Vitale.
 */
@Getter
@Setter
public class TAsnBeneficiaire {
    private TAsnIdentification ident;
    private TAsnAmo amo;
}
