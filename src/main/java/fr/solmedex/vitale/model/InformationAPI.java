package fr.solmedex.vitale.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Informations rendues par Lec_InformationsAPI, complétées des informations d'exécution.
 */
@Getter
@Setter
public class InformationAPI {

    private ApiLecVitale apiLecVitale;
    private Map<String, String> runningInfos;

    @Getter
    @Setter
    public static class ApiLecVitale {
        private String version;
    }
}
