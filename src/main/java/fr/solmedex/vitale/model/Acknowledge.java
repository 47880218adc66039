/*
 * Result returned by facade calls: an OK or KO status, an Error holding a message, a stack trace
 * and a CodeErreur, and whichever readers, CPS data, Vitale data and chosen beneficiary index the
 * call produced. Builder.Default keeps codeWarnings an empty list even when the builder is used.
 */
package fr.solmedex.vitale.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Résultat d'un appel de la facade : statut, erreur éventuelle et données lues.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class Acknowledge {

    public enum Status {
        OK, KO
    }

    private Status status;
    private Error error;
    private List<CardReaderInfo> cardReaders;
    private CardCpsInfo cardCps;
    private CardVitaleInfo cardVitale;
    private Integer beneficiaireSelected;
    @Builder.Default
    private List<CodeErreur> codeWarnings = new ArrayList<>();

    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Getter
    @Setter
    public static class Error {
        private String message;
        private StackTraceElement[] trace;
        private CodeErreur codeErreur;
    }
}
