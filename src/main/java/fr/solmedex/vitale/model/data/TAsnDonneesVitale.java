/*
 * Root of the parsed Vitale data: technical card information plus the beneficiary list.
 */
package fr.solmedex.vitale.model.data;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Données de la carte Vitale.
 */
@Getter
@Setter
public class TAsnDonneesVitale {
    private TAsnInfosTechniques tech;
    private List<TAsnBeneficiaire> listeBenef;
}
