/*
 * Shared fixtures: the absolute path of the library built into target, copying of the module
 * directory into a test folder, and writers for the files read from it. Script is a DialogProvider
 * whose answers are set in advance. All helpers are static, and the private constructor prevents
 * instances.
 */
package fr.solmedex.vitale;

import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

/**
 * Le stand-in de la librairie api_lec compilé par le build, et une copie de son dossier de module
 * d'exemple (stubs/apilec/module) pour chaque test.
 */
final class ModuleBouchon {

    /**
     * Path.of is resolved against the working directory when the class loads, so the tests expect
     * to run from the project root.
     */
    static final String LIB = Path.of("target/libapileclux64.so").toAbsolutePath().toString();

    private ModuleBouchon() {
    }

    /**
     * Files.copy without REPLACE_EXISTING throws if a file already exists, so a directory can be
     * filled only once per test. Only top-level entries are listed, and a subdirectory would be
     * copied without its contents.
     */
    static Path copie(Path dossier) throws IOException {
        // Try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> fichiers = Files.list(Path.of("stubs/apilec/module"))) {
            for (Path fichier : (Iterable<Path>) fichiers::iterator) {
                Files.copy(fichier, dossier.resolve(fichier.getFileName()));
            }
        }
        return dossier;
    }

    static String ini(Path dossier) {
        return dossier.resolve("api_lec.ini").toString();
    }

    /**
     * Each line is "reader=card". An empty card means the reader is empty, for example "Lecteur
     * 1=cps\nLecteur 2=\n". An empty string means no reader at all.
     */
    static void lecteurs(Path dossier, String lecteurs) {
        ecrire(dossier.resolve("lecteurs.txt"), lecteurs);
    }

    /**
     * Turns IOException into an unchecked exception so the method can be called from lambdas such
     * as Script.insertion.
     */
    static void ecrire(Path fichier, String contenu) {
        try {
            Files.writeString(fichier, contenu);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fournisseur de dialogues scripté : les codes pin à donner, le bénéficiaire à choisir, et ce
     * qu'il fait, une fois, quand on lui demande d'insérer une carte ou de choisir.
     */
    static class Script implements DialogProvider {
        /**
         * Each getPin call removes the next PIN. Once the deque is empty, it returns null.
         */
        final Deque<String> pins = new ArrayDeque<>();
        /**
         * Records every prompt as "pin : message" or "CARDTYPE : message", in call order, for
         * assertions.
         */
        final List<String> messages = new ArrayList<>();
        /**
         * Returned as is by selectBeneficiaire. It is null unless a test sets it.
         */
        Integer choix;
        /**
         * Runs on the first waitUserAction only and is then cleared. Returning true reports that
         * the user acted, and later calls return false.
         */
        Runnable insertion;
        /**
         * Runs before every choice. Tests use it to alter card files in the middle of a read.
         */
        Runnable avantChoix = () -> { };

        Script(String... pins) {
            this.pins.addAll(List.of(pins));
        }

        @Override
        public char[] getPin(String message) {
            messages.add("pin : " + message);
            return pins.isEmpty() ? null : pins.poll().toCharArray();
        }

        @Override
        public void showError(String message, CardType cardType) {
        }

        @Override
        public boolean waitUserAction(String message, CardType cardType) {
            messages.add(cardType + " : " + message);
            Runnable action = insertion;
            insertion = null;
            if (action != null) {
                action.run();
            }
            return action != null;
        }

        @Override
        public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
            avantChoix.run();
            return choix;
        }

        @Override
        public void setReaders(List<CardReaderInfo> readers) {
        }
    }
}
