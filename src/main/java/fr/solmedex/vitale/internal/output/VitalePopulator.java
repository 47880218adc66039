/*
 * Fills the label fields of card data by walking the object graph with reflection. populateObject
 * scans an object's declared fields and recurses into fields whose type name starts with TAsn and
 * into each element of collection fields. For fields annotated with Dictionnaire, it builds a
 * lookup code from sibling properties and stores the label that the facade's
 * getDictionnaireLibelle returns for the table, the code and the element position. Getter and
 * setter failures are logged and skipped, so missing properties read as empty and the walk goes
 * on.
 */
package fr.solmedex.vitale.internal.output;

import fr.solmedex.vitale.VitaleFacadeImpl;
import fr.solmedex.vitale.model.CardCpsInfo;
import fr.solmedex.vitale.model.CardVitaleInfo;
import fr.solmedex.vitale.model.data.Dictionnaire;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VitalePopulator {

    private static final Logger log = LoggerFactory.getLogger(VitalePopulator.class);

    /**
     * Invokes the JavaBean write method; a bean error only logs a warning, so the field keeps its
     * old value.
     */
    private void callSetter(Object obj, String fieldName, Object value) {
        try {
            PropertyDescriptor pd = new PropertyDescriptor(fieldName, obj.getClass());
            pd.getWriteMethod().invoke(obj, value);

        } catch (IntrospectionException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            log.warn("error callSetter", e);
        }
    }

    /**
     * Null covers both a null property and a failed lookup, and the failure is logged only at
     * debug level.
     */
    private Object callGetter(Object obj, String fieldName) {
        try {
            PropertyDescriptor pd = new PropertyDescriptor(fieldName, obj.getClass());
            return pd.getReadMethod().invoke(obj);
        } catch (IntrospectionException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            log.debug("error callGetter", e);
        }
        return null;
    }

    private String callGetterString(Object obj, String fieldName) {
        Object result = callGetter(obj, fieldName);
        if (result != null) {
            return result.toString();

        }
        return "";
    }

    /**
     * A missing or null collection reads as an empty list, so the caller's loop does nothing.
     */
    private Collection callGetterCollection(Object obj, String fieldName) {
        Object result = callGetter(obj, fieldName);
        if (result != null) {
            return (Collection) result;
        }
        return Collections.EMPTY_LIST;
    }

    public void populate(CardCpsInfo cardCps, VitaleFacadeImpl vitaleFacade) {
        if (cardCps == null) {
            return;
        }
        populateObject(cardCps, vitaleFacade, 0);
    }

    public void populate(CardVitaleInfo cardVitale, VitaleFacadeImpl vitaleFacade) {
        if (cardVitale == null || cardVitale.getData() == null) {
            return;
        }
        populateObject(cardVitale.getData(), vitaleFacade, 0);
    }

    /**
     * index is obj's position in its enclosing collection, and 0 for the roots and for TAsn
     * children; it is passed on to the dictionary lookup.
     */
    private void populateObject(Object obj, VitaleFacadeImpl vitaleFacade, int index) {
        if (obj == null) {
            return;

        }
        // Only fields declared by the runtime class are seen, not inherited ones.
        Field[] allFields = obj.getClass().getDeclaredFields();
        Arrays.asList(allFields).stream().forEach(field -> {
            if (field.getType().getSimpleName().startsWith("TAsn")) {
                populateObject(callGetter(obj, field.getName()), vitaleFacade, 0);

            } else if (Collection.class.isAssignableFrom(field.getType())) {
                AtomicInteger pos = new AtomicInteger();
                callGetterCollection(obj, field.getName()).forEach(elm -> {
                    populateObject(elm, vitaleFacade, pos.get());
                    pos.incrementAndGet();
                });

            } else if (field.getAnnotation(Dictionnaire.class) != null) {
                Dictionnaire.Table table = field.getAnnotation(Dictionnaire.class).table();
                // The code comes from the property named without Libelle, for example
                // caisseLibelle reads caisse; periodeLibelle has no such property and is always
                // looked up.
                String value = "periodeLibelle".equals(field.getName()) ? null : callGetterString(obj, field.getName().replace("Libelle", ""));
                if (StringUtils.isNotEmpty(value) || "periodeLibelle".equals(field.getName())) {
                    String code = value;
                    switch (field.getName()) {
                        case "centreCarteLibelle":
                        case "codeCentreLibelle":
                            String regime = callGetterString(obj, "codeRegime");
                            String caisse = callGetterString(obj, "caisse");
                            // An empty or non-numeric codeRegime counts as 0 and takes the
                            // default key.
                            switch (NumberUtils.toInt(regime)) {
                                case 2:
                                case 4:
                                    code = null; // pas de libellé recherché pour ces régimes
                                    break;
                                case 3:
                                    code = null;
                                    // Regime 3 gets the fixed label OC with no lookup.
                                    callSetter(obj, field.getName(), "OC");
                                    break;
                                default:
                                    // Example: codeRegime "01" parses to 1, and with caisse "123"
                                    // and value "456" the code is "01123456".
                                    code = regime + caisse + value;
                                    break;
                            }
                            break;
                        case "codeCaisseLibelle":
                        case "caisseLibelle":
                            regime = callGetterString(obj, "codeRegime");
                            // Example: regime "01" and value "123" give "01123".
                            code = regime + value;
                            break;
                        case "codeGestionLibelle":
                            // Pads to two characters, so "5" becomes "05"; longer values stay as
                            // they are.
                            code = StringUtils.leftPad(value, 2, "0");
                            break;
                        case "periodeLibelle":
                            String debut = callGetterString(obj, "debut");
                            String fin = callGetterString(obj, "fin");
                            // Empty debut and fin give an empty code, which is still looked up.
                            code = debut + fin;
                            break;
                    }
                    // A null code skips the lookup, leaving the field unchanged or set to OC.
                    if (code != null) {
                        callSetter(obj, field.getName(), vitaleFacade.getDictionnaireLibelle(table.getCode(), code, index));
                    }

                }
            }
        });
    }
}
