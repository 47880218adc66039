/*
 * Formats the date held in an identification's Naissance part as a slash-separated string,
 * preferring the eight-character date over the six-character card date.
 */
package fr.solmedex.vitale.utils;

import fr.solmedex.vitale.model.data.TAsnIdentification;

import org.apache.commons.lang3.StringUtils;

public class VitaleUtils {

	public static String getDateNaissance(TAsnIdentification identification) {
		if (identification.getNaissance() != null) {
			// An eight-character date is split 2/2/4, so 01021990 becomes 01/02/1990; any other
			// length falls through to the card date.
			if (StringUtils.isNotEmpty(identification.getNaissance().getDate()) && identification.getNaissance().getDate().length() == 8) {
				return identification.getNaissance().getDate().substring(0, 2) + "/" + identification.getNaissance().getDate().substring(2, 4) + "/"
						+ identification.getNaissance().getDate().substring(4, 8);
			} else if (StringUtils.isNotEmpty(identification.getNaissance().getDateEnCarte()) && identification.getNaissance().getDateEnCarte().length() == 6) {
				// card date is stored as YYMMDD, reordered to DD/MM/YY
				return identification.getNaissance().getDateEnCarte().substring(4, 6) + "/"
						+ identification.getNaissance().getDateEnCarte().substring(2, 4) + "/" + identification.getNaissance().getDateEnCarte().substring(0, 2);
			} else {
				// When neither length matches, the raw date is returned unformatted, falling back
				// to the card date, which may itself be null or empty.
				return StringUtils.isNotEmpty(identification.getNaissance().getDate()) 
                        ? identification.getNaissance().getDate() : identification.getNaissance().getDateEnCarte();
			}
		} else {
			// A missing Naissance part yields an empty string; a null identification throws
			// NullPointerException.
			return "";
		}
	}
}
