package fr.solmedex.vitale.internal;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Module Jackson de lecture des données de la carte Vitale.
 */
public class MyModule extends SimpleModule {
}
