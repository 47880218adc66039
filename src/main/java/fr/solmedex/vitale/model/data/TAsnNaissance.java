package fr.solmedex.vitale.model.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Date de naissance : date sur 8 caractères, ou date en carte sur 6.
 */
@Getter
@Setter
public class TAsnNaissance {
    private String date;
    private String dateEnCarte;
}
