package fr.solmedex.vitale.model;

import lombok.Builder;
import lombok.Value;

/**
 * Lecteur de carte détecté par Lec_ListeLecteurs.
 */
@Value
@Builder
public class CardReaderInfo {
    private String name;
    private ReaderType readerType;
    private boolean cardPresent;
    private CardReaderAccessMode modeAcces;
}
