/*
 * The two card kinds that are passed to the DialogProvider prompts.
 */
package fr.solmedex.vitale.model;

public enum CardType {
    VITALE, CPS
}
