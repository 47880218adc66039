/*
 * Holds the parsed Vitale content, meaning the technical data and beneficiary list, behind
 * Lombok-generated accessors, builder and constructors.
 */
package fr.solmedex.vitale.model;

import fr.solmedex.vitale.model.data.TAsnDonneesVitale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Données lues sur la carte Vitale.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class CardVitaleInfo {
    private TAsnDonneesVitale data;
}
