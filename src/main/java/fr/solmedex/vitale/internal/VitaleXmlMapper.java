/*
 * Jackson XML mapper that adds MyModule's settings on construction and skips XML elements with no
 * matching property instead of failing.
 */
package fr.solmedex.vitale.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * XmlMapper enregistrant MyModule et ignorant les propriétés inconnues.
 */
public class VitaleXmlMapper extends XmlMapper {

    public VitaleXmlMapper() {
        super();
        registerModule(new MyModule());
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

}
