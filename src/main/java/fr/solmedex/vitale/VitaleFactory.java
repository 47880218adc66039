/*
 * Builds a VitaleFacadeImpl, initializes it and returns it either alone or inside a
 * VitaleRunningContext that holds the library, ini and crypto paths plus the InformationAPI
 * returned by init. The plain variants run init once and let its exceptions reach the caller. The
 * GUI variant keeps one facade and a context builder and retries init in a loop. On each failure
 * it asks the user through VitaleConfigurationGui for a new library or ini path, or for
 * confirmation to stop the JVM. Its window is disposed in a finally block.
 */
package fr.solmedex.vitale;

import fr.solmedex.vitale.internal.SystemUtils;
import fr.solmedex.vitale.internal.VitaleConfigurationGui;
import fr.solmedex.vitale.model.CodeErreur;
import fr.solmedex.vitale.model.InformationAPI;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe de création
 *
 *
 */

public class VitaleFactory {

    private static final Logger log = LoggerFactory.getLogger(VitaleFactory.class);

    //Sans passer par la DTO et sans gestion d'erreur, retourne directement une facade sur l'api vitale
    public static VitaleFacade create(DialogProvider provider) {
        // Passes a null context, so no paths from the caller reach init, and any exception from
        // init is not caught here.
        VitaleFacadeImpl facade = new VitaleFacadeImpl(provider);
        facade.init(null);
        return facade;
    }

    /**
     * Runs the full configuration loop and keeps only the facade, dropping the paths and API
     * information.
     */
    public static VitaleFacade createWithConfigurationGui(String libFilePath, String iniFilePath, String cryptoPath, DialogProvider provider) {
        return createWithConfigurationGuiAndContext(libFilePath, iniFilePath, cryptoPath, provider).getVitaleFacade();
    }

    //Sans passer par le wizard et la boucle d'erreurs
    public static VitaleRunningContext createWithContext(String libFilePath, String iniFilePath ,String cryptoPath, DialogProvider provider) {
        // The context is built before init and receives the facade and information afterwards
        // through setters, so a failing init throws before any context is returned.
        VitaleFacadeImpl facade = new VitaleFacadeImpl(provider);
        VitaleRunningContext context = VitaleRunningContext.builder()
                .iniFilePath(iniFilePath)
                .libFilePath(libFilePath)
                .cryptoFilePath(cryptoPath)
                .build();
        InformationAPI infos = facade.init(context);
        context.setInformationAPI(infos);
        context.setVitaleFacade(facade);
        return context;
    }


    /**
    * @param libFilePath le path de la librairie
    * @param iniFilePath le path du fichier de configuration de la librairie
     *
     *@return le contexte d'exécution
     *
     *
     */
    //Passage par le wizard et la boucle d'erreurs
    public static VitaleRunningContext createWithConfigurationGuiAndContext(String libFilePath, String iniFilePath, String cryptoPath,  DialogProvider provider) {
        VitaleConfigurationGui gui = new VitaleConfigurationGui();

        // Kept as a builder so each retry builds a fresh context from the latest paths: after the
        // user picks /x/libapi_lec.so, libFilePath and needUpdateConfig change here and the next
        // build passes them to init.
        VitaleRunningContext.VitaleRunningContextBuilder context = VitaleRunningContext.builder()
                .cryptoFilePath(cryptoPath)
                .iniFilePath(iniFilePath)
                .libFilePath(libFilePath);
        InformationAPI infos = null;
        // The facade stays open in the returned context.
        try {
            VitaleFacadeImpl facade = new VitaleFacadeImpl(provider);
            // The loop ends only once init returns a non-null InformationAPI; each VitaleException
            // resets infos to null, so init runs again with the updated or unchanged context.
            do {
                try {
                    infos = facade.init(context.build());
                    context.vitaleFacade(facade);
                    context.informationAPI(infos);
                } catch (VitaleException ve) {
                    infos = null;
                    // ERR_INIT_LIB opens a file chooser filtered on the platform library extension
                    // and ERR_INIT_FICHIER opens an .ini chooser; any other code only shows the
                    // error message.
                    if (ve.getCodeRetour() == CodeErreur.ERR_INIT_LIB.getCode()) {
                        String message = "La librairie api_lec fourni par sesam vitale n'a pas été trouvée"
                                + ", merci de la sélectionner ou d'installer la librairie puis de cliquer sur Valider.";
                        String newPath = gui.selectPath("Librairie", message, SystemUtils.getLibExtension());
                        if(newPath != null) {
                            context.libFilePath(newPath);
                            // Marks that a path now comes from the user rather than from the
                            // caller.
                            context.needUpdateConfig(true);
                        }
                        else {
                            // A cancelled chooser offers to quit; declining returns to the loop,
                            // which retries init with the same paths.
                            askConfirm(gui, "Si vous validez cet écran sans corriger l'erreur précédente, le programme s'arrêtera", "");
                        }
                    } else if (ve.getCodeRetour() == CodeErreur.ERR_INIT_FICHIER.getCode()) {
                        String message="Le fichier de configuration api_lec.ini fourni pas sesam vitale n'a pas été trouvée"
                                + ", merci de la sélectionner ou d'installer la librairie puis de cliquer sur Valider.";
                        String newPath = gui.selectPath("Fichier api_lec.ini", message, ".ini");
                        if(newPath != null) {
                            context.iniFilePath(newPath);
                            context.needUpdateConfig(true);
                        }
                        else {
                            askConfirm(gui, "Si vous validez cet écran sans corriger l'erreur précédente, le programme s'arrêtera", "");
                        }
                    } else {
                        String erreur = ve.getMessage();
                        askConfirm(gui, "Si vous validez cet écran sans corriger l'erreur suivante, le programme s'arrêtera", erreur);
                    }
                }
            } while(infos == null);
            return context.build();
        }
        catch(Exception ex){
            throw new VitaleException("Erreur lors de l'initialisation", ex);
        }
        finally {
            gui.dispose();
        }
    }

    /**
     * Exits the JVM with status 0 when the user confirms; otherwise it returns and the caller's
     * loop continues.
     */
    private static void askConfirm(VitaleConfigurationGui gui, String message, String erreur) {
        boolean validated = gui.confirmExit(message, erreur);
        if (validated)
            System.exit(0);
    }

    /**
     * Carries the paths given to init and, after a successful init, the facade and its
     * InformationAPI; Lombok generates the builder, accessors and constructors the factory uses.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Getter
    @Setter
    public static class VitaleRunningContext {
        private String libFilePath;
        private String iniFilePath;
        private String cryptoFilePath;

        private VitaleFacade vitaleFacade;
        private InformationAPI informationAPI;
        /**
         * Set to true only by the configuration loop, when a path was replaced by one the user
         * chose.
         */
        private boolean needUpdateConfig;
    }


}
