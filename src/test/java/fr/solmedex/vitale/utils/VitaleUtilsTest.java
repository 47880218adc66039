/*
 * Checks the birth-date text that VitaleUtils.getDateNaissance builds from an identification,
 * covering a full date, a date given only in the card form, a year-only date, and an
 * identification with no birth data.
 */
package fr.solmedex.vitale.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.solmedex.vitale.model.data.TAsnIdentification;
import fr.solmedex.vitale.model.data.TAsnNaissance;

import org.junit.jupiter.api.Test;

class VitaleUtilsTest {

    /**
     * Builds an identification holding only a birth record, so each case differs only in its two
     * date strings.
     */
    private static String dateNaissance(String date, String dateEnCarte) {
        TAsnIdentification identification = new TAsnIdentification();
        TAsnNaissance naissance = new TAsnNaissance();
        naissance.setDate(date);
        naissance.setDateEnCarte(dateEnCarte);
        identification.setNaissance(naissance);
        return VitaleUtils.getDateNaissance(identification);
    }

    @Test
    void dateNaissance() {
        assertEquals("14/03/1975", dateNaissance("14031975", "750314"));
        // With no full date, the test expects the card form "750314" to be read as yymmdd and
        // shown with a two-digit year.
        assertEquals("14/03/75", dateNaissance(null, "750314"));
        assertEquals("1975", dateNaissance("1975", "7503"));
        // An identification with no birth record at all is expected to give an empty string.
        assertEquals("", VitaleUtils.getDateNaissance(new TAsnIdentification()));
    }
}
