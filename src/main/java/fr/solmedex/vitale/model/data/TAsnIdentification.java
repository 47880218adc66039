/*
 * Identity of a beneficiary: usual last name, usual first name and birth data.
 */
package fr.solmedex.vitale.model.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Identité du bénéficiaire.
 */
@Getter
@Setter
public class TAsnIdentification {
    private String nomUsuel;
    private String prenomUsuel;
    private TAsnNaissance naissance;
}
