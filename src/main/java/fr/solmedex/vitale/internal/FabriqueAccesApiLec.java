/*
 * Hands out one lazily created JNApiLec for TYPE_ACCES_JNA, shared by later calls; any other
 * access type raises IllegalArgumentException.
 */
package fr.solmedex.vitale.internal;

public class FabriqueAccesApiLec {
    private static JNApiLec accesApiLecViaJNA = null;

    public static final short TYPE_ACCES_JNA = 1;
    
    public static final IApiLec getAccesApiLec(int typeAcces) throws IllegalArgumentException {
        if (typeAcces != TYPE_ACCES_JNA) {
            throw new IllegalArgumentException("Seul le paramTYPE_ACCES_JNA est admissible.");
        } else if (null == accesApiLecViaJNA) {
            accesApiLecViaJNA = new JNApiLec();
        }
        return accesApiLecViaJNA;
    }
}
