package fr.solmedex.vitale.model;

/**
 * Carte présente dans un lecteur.
 */
public enum ReaderType {
    PAS_DE_CARTE, TYPE_VITALE, TYPE_CPS, AUTRE, NON_RENSEIGNE
}
