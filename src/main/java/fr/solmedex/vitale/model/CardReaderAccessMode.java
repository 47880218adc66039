/*
 * The four reader access modes, stored in CardReaderInfo.modeAcces.
 */
package fr.solmedex.vitale.model;

public enum CardReaderAccessMode {
    Full_PCSC, GALSS_PCSC, GALSS_TL, GALSS_RAC
}
