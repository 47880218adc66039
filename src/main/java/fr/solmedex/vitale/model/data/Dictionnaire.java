package fr.solmedex.vitale.model.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marque un champ xxxLibelle que VitalePopulator remplit par Lec_Dictionnaire à partir du code xxx.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Dictionnaire {

    Table table();

    enum Table {
        TABLE_DROIT(1), TABLE_CAISSE(2), TABLE_CENTRE(3), TABLE_GESTION(4);

        private final int code;

        Table(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
