/*
 * Drives real Swing windows and the text console while a facade read runs on another thread. Each
 * test starts the read with enFond and polls Window.getWindows until the expected dialog shows. It
 * then types and clicks on the Event Dispatch Thread and waits at most 20 seconds for the
 * Acknowledge. Every test first copies the module directory into its TempDir so that the ini and
 * card files are read from there. The class Timeout of 60 seconds bounds any test whose window
 * never appears.
 */
package fr.solmedex.vitale;

import static fr.solmedex.vitale.ModuleBouchon.LIB;
import static fr.solmedex.vitale.ModuleBouchon.copie;
import static fr.solmedex.vitale.ModuleBouchon.ecrire;
import static fr.solmedex.vitale.ModuleBouchon.ini;
import static fr.solmedex.vitale.ModuleBouchon.lecteurs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solmedex.vitale.internal.VitaleConfigurationGui;
import fr.solmedex.vitale.model.Acknowledge;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.CodeErreur;
import fr.solmedex.vitale.providers.CpsPinProviderFrame;
import fr.solmedex.vitale.providers.DialogProviderConsole;
import fr.solmedex.vitale.providers.DialogProviderPopup;
import fr.solmedex.vitale.providers.NoDialogProvider;
import fr.solmedex.vitale.providers.VitaleProviderFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.beryx.textio.system.SystemTextTerminal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Les dialogues dans de vraies fenêtres (sous Xvfb en CI) et à la console, pendant les lectures de
 * la facade sur le stand-in de api_lec.
 */
@Timeout(60)
class DialoguesTest {

    /**
     * JUnit gives each test a new directory. Tests rewrite lecteurs.txt or version.txt inside it
     * to change what the next library call reports.
     */
    @TempDir
    Path dossier;

    /**
     * The timeout turns a read that is stuck waiting on a dialog into a TimeoutException, so the
     * test fails instead of hanging.
     */
    private static <T> T resultat(CompletableFuture<T> appel) throws Exception {
        return appel.get(20, TimeUnit.SECONDS);
    }

    /**
     * supplyAsync runs the read on the common ForkJoinPool, which leaves the test thread free to
     * find and operate the windows the read opens.
     */
    private static <T> CompletableFuture<T> enFond(Supplier<T> appel) {
        return CompletableFuture.supplyAsync(appel);
    }

    /**
     * Depth-first walk of the component tree. A component is collected only when visible, but its
     * children are searched even if it is hidden, so a visible child inside a hidden panel is
     * still returned.
     */
    private static <T extends Component> List<T> composants(Container conteneur, Class<T> type) {
        List<T> trouves = new ArrayList<>();
        for (Component composant : conteneur.getComponents()) {
            if (type.isInstance(composant) && composant.isVisible()) {
                trouves.add(type.cast(composant));
            }
            if (composant instanceof Container) {
                trouves.addAll(composants((Container) composant, type));
            }
        }
        return trouves;
    }

    /**
     * Joins every visible label's text with spaces, so a window can be recognised by a phrase in
     * any of its labels.
     */
    private static String texte(Window fenetre) {
        return composants(fenetre, JLabel.class).stream().map(JLabel::getText).collect(Collectors.joining(" "));
    }

    /** La fenêtre affichée de ce type qui remplit la condition, attendue 10 secondes au plus. */
    private static <T extends Window> T fenetre(Class<T> type, Predicate<T> condition) throws InterruptedException {
        // 200 passes with a 50 ms sleep give roughly 10 seconds, plus scan time, before the
        // AssertionError.
        for (int essai = 0; essai < 200; essai++) {
            for (Window fenetre : Window.getWindows()) {
                if (type.isInstance(fenetre) && fenetre.isShowing() && condition.test(type.cast(fenetre))) {
                    // le temps qu'une personne lise la fenêtre avant d'agir
                    Thread.sleep(300);
                    return type.cast(fenetre);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type.getSimpleName() + " non affichée");
    }

    /**
     * The condition requires a visible password field. The same frame class also shows the CPS
     * insertion prompt that insertionDesCartes matches by text.
     */
    private static CpsPinProviderFrame demandePin() throws InterruptedException {
        return fenetre(CpsPinProviderFrame.class, f -> !composants(f, JPasswordField.class).isEmpty());
    }

    /**
     * Swing components are changed on the Event Dispatch Thread. invokeAndWait guarantees the text
     * is set before the next click. get(0) throws if no visible field of that type exists.
     */
    private static void saisir(Window fenetre, Class<? extends JTextField> type, String texte) throws Exception {
        SwingUtilities.invokeAndWait(() -> composants(fenetre, type).get(0).setText(texte));
    }

    /**
     * The button is matched on its exact label, and orElseThrow fails the test when none matches.
     * doClick runs the action listeners synchronously, so they have finished when invokeAndWait
     * returns.
     */
    private static void clic(Window fenetre, String bouton) throws Exception {
        SwingUtilities.invokeAndWait(() -> composants(fenetre, JButton.class).stream().filter(b -> bouton.equals(b.getText())).findFirst().orElseThrow().doClick());
    }

    /** Ferme la fenêtre comme le fait la plate-forme, par exemple avec Alt+F4. */
    private static void fermer(Window fenetre) throws Exception {
        // WINDOW_CLOSING goes through the window's listeners and default close operation, unlike
        // dispose. The dialog's own close path is therefore the one exercised.
        SwingUtilities.invokeAndWait(() -> fenetre.dispatchEvent(new WindowEvent(fenetre, WindowEvent.WINDOW_CLOSING)));
    }

    /**
     * Used wherever a test only needs the CPS session opened before the part it actually checks.
     */
    private static void codePin(String pin) throws Exception {
        CpsPinProviderFrame fenetre = demandePin();
        saisir(fenetre, JPasswordField.class, pin);
        clic(fenetre, "Valider");
    }

    /**
     * Each call builds a new facade on the same directory. The later cases in
     * codePinDansLaFenetreCps rely on this to get a fresh PIN prompt.
     */
    private VitaleFacade facade(DialogProvider provider) {
        return VitaleFactory.createWithContext(LIB, ini(dossier), null, provider).getVitaleFacade();
    }

    @Test
    void codePinDansLaFenetreCps() throws Exception {
        // Must run before the factory, which reads api_lec.ini from this directory.
        copie(dossier);
        VitaleFacade facade = facade(new DialogProviderPopup());
        CompletableFuture<Acknowledge> lecture = enFond(() -> facade.readVitale(false));
        CpsPinProviderFrame fenetre = demandePin();
        // Validating an empty field must keep the window open and show NO_PIN_ERROR instead of
        // returning to the read.
        clic(fenetre, "Valider");
        assertTrue(texte(fenetre).contains(Errors.NO_PIN_ERROR.getMessage()));
        assertTrue(fenetre.isShowing());
        // The same window then accepts the PIN, and the read completes with the CPS holder name.
        codePin("1234");
        assertEquals("DUPONT", resultat(lecture).getCardCps().getNomPatronymique());

        // A fresh facade asks again. Annuler must end that read with ERR_PINCODE_INACTIF.
        VitaleFacade autre = facade(new DialogProviderPopup());
        lecture = enFond(() -> autre.readVitale(false));
        clic(demandePin(), "Annuler");
        assertEquals(CodeErreur.ERR_PINCODE_INACTIF, resultat(lecture).getError().getCodeErreur());

        // Closing the window like the platform does must give the same error as Annuler.
        VitaleFacade fermee = facade(new DialogProviderPopup());
        lecture = enFond(() -> fermee.readVitale(false));
        fermer(demandePin());
        assertEquals(CodeErreur.ERR_PINCODE_INACTIF, resultat(lecture).getError().getCodeErreur());
    }

    @Test
    void insertionDesCartes() throws Exception {
        copie(dossier);
        // Each line of lecteurs.txt maps a reader to its card. Reader 1 holds the CPS and reader 2
        // is empty, so after the PIN the facade asks for the Vitale card.
        lecteurs(dossier, "Lecteur 1=cps\nLecteur 2=\n");
        VitaleFacade facade = facade(new DialogProviderPopup());
        CompletableFuture<Acknowledge> lecture = enFond(() -> facade.readVitale(false));
        codePin("1234");
        VitaleProviderFrame vitale = fenetre(VitaleProviderFrame.class, f -> texte(f).contains("Veuillez insérer votre carte Vitale"));
        // The Vitale card is "inserted" by rewriting the file before Valider, so the check after
        // the click finds it in reader 2.
        lecteurs(dossier, "Lecteur 1=cps\nLecteur 2=vitale\n");
        clic(vitale, "Valider");
        assertEquals(Acknowledge.Status.OK, resultat(lecture).getStatus());

        // Reuses the same facade, so no PIN window is awaited because the CPS session is kept.
        // Closing the Vitale prompt yields ERR_CARTE_ABSENTE.
        lecteurs(dossier, "Lecteur 1=cps\nLecteur 2=\n");
        lecture = enFond(() -> facade.readVitale(false));
        fermer(fenetre(VitaleProviderFrame.class, f -> texte(f).contains("Veuillez insérer votre carte Vitale")));
        assertEquals(CodeErreur.ERR_CARTE_ABSENTE, resultat(lecture).getError().getCodeErreur());

        // With reader 1 empty, the prompt is a CpsPinProviderFrame asking for the CPS card, and
        // Annuler gives ERR_CARTE_ABSENTE as well.
        lecteurs(dossier, "Lecteur 1=\nLecteur 2=vitale\n");
        lecture = enFond(() -> facade.readVitale(false));
        clic(fenetre(CpsPinProviderFrame.class, f -> texte(f).contains("Veuillez insérer votre carte CPS")), "Annuler");
        assertEquals(CodeErreur.ERR_CARTE_ABSENTE, resultat(lecture).getError().getCodeErreur());
    }

    @Test
    void choixDuBeneficiaire() throws Exception {
        copie(dossier);
        VitaleFacade facade = facade(new DialogProviderPopup());
        CompletableFuture<Acknowledge> lecture = enFond(() -> facade.readVitale(true));
        codePin("1234");
        // The choice window is the VitaleProviderFrame that holds a combo box. Each item reads
        // "NAME FIRSTNAME - dd/MM/yyyy" in card order.
        VitaleProviderFrame fenetre = fenetre(VitaleProviderFrame.class, f -> !composants(f, JComboBox.class).isEmpty());
        JComboBox<?> liste = composants(fenetre, JComboBox.class).get(0);
        assertEquals(List.of("MARTIN PAUL - 14/03/1975", "MARTIN LEA - 02/09/2008"), List.of(liste.getItemAt(0), liste.getItemAt(1)));
        // The selection is changed on the EDT. The index returned is the combo index, 1 for the
        // second beneficiary.
        SwingUtilities.invokeAndWait(() -> liste.setSelectedIndex(1));
        clic(fenetre, "Valider");
        assertEquals(1, resultat(lecture).getBeneficiaireSelected());
    }

    @Test
    void assistantDeConfiguration() throws Exception {
        copie(dossier);
        CompletableFuture<VitaleFactory.VitaleRunningContext> configuration = enFond(
                () -> VitaleFactory.createWithConfigurationGuiAndContext(dossier + "/absente.so", ini(dossier), null, new NoDialogProvider()));
        VitaleConfigurationGui assistant = fenetre(VitaleConfigurationGui.class, f -> texte(f).contains("Librairie"));
        // Typing LIB and validating lets the factory retry with the corrected path.
        saisir(assistant, JTextField.class, LIB);
        clic(assistant, "Valider");
        VitaleFactory.VitaleRunningContext context = resultat(configuration);
        assertEquals("6.2", context.getInformationAPI().getApiLecVitale().getVersion());
        // A corrected library path must be flagged so the caller can save it. getLibFilePath then
        // returns the typed value.
        assertTrue(context.isNeedUpdateConfig());
        assertEquals(LIB, context.getLibFilePath());
        assertEquals(Acknowledge.Status.OK, context.getVitaleFacade().getAvailableReaders().getStatus());
        VitaleFacade facade = context.getVitaleFacade();
        // With the PIN preset, readVitale opens the CPS session without any prompt.
        facade.setPin("1234".toCharArray());
        assertEquals(Acknowledge.Status.OK, facade.readVitale(false).getStatus());
        // fermer la facade ferme la session CPS : le code pin est demandé de nouveau
        ((AutoCloseable) facade).close();
        // After close, the cleared PIN leaves the reopened session without a code, hence
        // ERR_PINCODE_INACTIF.
        facade.setPin(null);
        assertEquals(CodeErreur.ERR_PINCODE_INACTIF, facade.readVitale(false).getError().getCodeErreur());

        // An ini path in a directory that does not exist brings up the ini assistant.
        configuration = enFond(() -> VitaleFactory.createWithConfigurationGuiAndContext(LIB, dossier + "/autre/api_lec.ini", null, new NoDialogProvider()));
        // Closing the ini window shows a window warning that the program will stop. Closing that
        // window brings the ini window back, so the loop continues until a valid path is given.
        fermer(fenetre(VitaleConfigurationGui.class, f -> texte(f).contains("Fichier api_lec.ini")));
        fermer(fenetre(VitaleConfigurationGui.class, f -> texte(f).contains("le programme s'arrêtera")));
        assistant = fenetre(VitaleConfigurationGui.class, f -> texte(f).contains("Fichier api_lec.ini"));
        saisir(assistant, JTextField.class, ini(dossier));
        clic(assistant, "Valider");
        assertEquals(ini(dossier), resultat(configuration).getIniFilePath());

        // With version.txt set to 5.4, the assistant shows only the "greater than 6.0" message,
        // with no text field to fill.
        ecrire(dossier.resolve("version.txt"), "5.4");
        configuration = enFond(() -> VitaleFactory.createWithConfigurationGuiAndContext(LIB, ini(dossier), null, new NoDialogProvider()));
        assistant = fenetre(VitaleConfigurationGui.class, f -> texte(f).contains("supérieur à 6.0"));
        assertTrue(composants(assistant, JTextField.class).isEmpty());
        // The file is deleted before Annuler so the factory's next attempt sees 6.2 again. Since
        // no path changed, isNeedUpdateConfig stays false.
        Files.delete(dossier.resolve("version.txt"));
        clic(assistant, "Annuler");
        context = resultat(configuration);
        assertEquals("6.2", context.getInformationAPI().getApiLecVitale().getVersion());
        assertFalse(context.isNeedUpdateConfig());
    }

    @Test
    void console() throws IOException {
        copie(dossier);
        // Selects the text-io terminal built on System.in and System.out, so the scripted input
        // below reaches the console provider.
        System.setProperty("org.beryx.textio.TextTerminal", SystemTextTerminal.class.getName());
        // The answers are consumed in order: the PIN 1234, then 5 and 1 for the beneficiary
        // prompt, then n. The assertions expect beneficiary 1 and a false return from
        // waitUserAction.
        System.setIn(new ByteArrayInputStream("1234\n5\n1\nn\n".getBytes()));
        DialogProviderConsole console = new DialogProviderConsole();

        Acknowledge ack = facade(console).readVitale(true);
        assertEquals("DUPONT", ack.getCardCps().getNomPatronymique());
        assertEquals(1, ack.getBeneficiaireSelected());
        assertFalse(console.waitUserAction("Veuillez insérer votre carte Vitale dans le lecteur", CardType.VITALE));
    }
}
