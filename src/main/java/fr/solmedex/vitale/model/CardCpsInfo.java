package fr.solmedex.vitale.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Données de la carte CPS lues par Lec_IntroductionMstCPS et Lec_ControleCPS.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class CardCpsInfo {

    private String codeCivilite;
    private String nomPatronymique;
    private List<EtatCarte> etatsCarte;
    private String finValidite;
    private TypeCarte typeCarte;
    private Integer nbCodeIncorrect;

    /**
     * Etats de la carte, chacun un bit de l'état rendu par la librairie.
     */
    public enum EtatCarte {
        /** le code pin n'a pas encore été présenté */
        CPS_CODE_INACTIF(0x0001);

        private final int bit;

        EtatCarte(int bit) {
            this.bit = bit;
        }

        public static List<EtatCarte> getEtats(int etatCarte) {
            return Arrays.stream(values()).filter(e -> (etatCarte & e.bit) != 0).collect(Collectors.toList());
        }
    }

    /**
     * Types de carte CPx, par le code sur 2 caractères rendu par Lec_ControleCPS.
     */
    public enum TypeCarte {
        CPS("00"), CPF("01"), CDE("02"), CPE("03"), CPA("04");

        private final String code;

        TypeCarte(String code) {
            this.code = code;
        }
    }

    public static TypeCarte getTypeCarte(String code) {
        return Arrays.stream(TypeCarte.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
