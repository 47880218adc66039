/*
 * Exemple : lit la carte CPS puis la carte Vitale et affiche le porteur, les bénéficiaires et celui
 * qui a été choisi, ou l'erreur.
 *
 * java -cp <classes et dépendances> example/LectureCarte.java <librairie api_lec> <api_lec.ini> [console]
 */
import fr.solmedex.vitale.DialogProvider;
import fr.solmedex.vitale.VitaleFacade;
import fr.solmedex.vitale.VitaleFactory;
import fr.solmedex.vitale.model.Acknowledge;
import fr.solmedex.vitale.model.CardCpsInfo;
import fr.solmedex.vitale.model.data.TAsnAmo;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;
import fr.solmedex.vitale.model.data.TAsnPeriodeDroits;
import fr.solmedex.vitale.providers.DialogProviderConsole;
import fr.solmedex.vitale.providers.DialogProviderPopup;
import fr.solmedex.vitale.utils.VitaleUtils;

import java.util.List;

/**
 * A command-line example that builds the facade from the library path in args[0] and the ini path
 * in args[1]. It then runs one read with beneficiary selection and prints the Acknowledge fields
 * to standard output. The JVM is ended explicitly, whichever branch runs.
 */
public class LectureCarte {

    /**
     * The dialog provider must exist before the factory call, because the facade uses it for the
     * PIN, card-insertion and beneficiary prompts during readVitale.
     */
    public static void main(String[] args) {
        // Only an exact third argument "console" selects text dialogs. A missing or different
        // third argument gives the Swing popups.
        DialogProvider provider = args.length > 2 && "console".equals(args[2]) ? new DialogProviderConsole() : new DialogProviderPopup();
        // This factory variant can open a configuration window when the library or ini path is
        // unusable, as DialoguesTest shows. The example may therefore wait on that window before
        // any card is read.
        VitaleFacade facade = VitaleFactory.createWithConfigurationGuiAndContext(args[0], args[1], null, provider).getVitaleFacade();
        // Passing true makes the facade ask for a beneficiary. The chosen index comes back through
        // getBeneficiaireSelected.
        Acknowledge ack = facade.readVitale(true);
        System.out.println("Statut : " + ack.getStatus());
        // Only an OK status carries card data. On KO, the Error object holds the code and message
        // instead.
        if (ack.getStatus() == Acknowledge.Status.OK) {
            CardCpsInfo cps = ack.getCardCps();
            System.out.println("Porteur CPS : " + cps.getNomPatronymique() + " (civilité " + cps.getCodeCivilite() + ", carte " + cps.getTypeCarte()
                    + " valable jusqu'au " + cps.getFinValidite() + ")");
            // The index i printed here is the list position. This is the same numbering the
            // selected beneficiary uses; choosing the second entry yields 1.
            List<TAsnBeneficiaire> beneficiaires = ack.getCardVitale().getData().getListeBenef();
            for (int i = 0; i < beneficiaires.size(); i++) {
                TAsnBeneficiaire beneficiaire = beneficiaires.get(i);
                TAsnAmo amo = beneficiaire.getAmo();
                System.out.println(i + " - " + beneficiaire.getIdent().getNomUsuel() + " " + beneficiaire.getIdent().getPrenomUsuel() + " - "
                        + VitaleUtils.getDateNaissance(beneficiaire.getIdent()));
                // A beneficiary without AMO data prints only its identity line.
                if (amo == null) {
                    continue;
                }
                System.out.println("    " + amo.getCodeCaisseLibelle() + " / " + amo.getCodeCentreLibelle() + " / " + amo.getCodeGestionLibelle());
                // A null list of rights periods is skipped, because the for-each loop would throw
                // a NullPointerException on it.
                if (amo.getListePeriodesDroits() == null) {
                    continue;
                }
                for (TAsnPeriodeDroits periode : amo.getListePeriodesDroits()) {
                    System.out.println("    " + periode.getPeriodeLibelle());
                }
            }
            // The value is an Integer, so string concatenation prints "null" when no index was
            // set.
            System.out.println("Bénéficiaire choisi : " + ack.getBeneficiaireSelected());
        } else {
            System.out.println("Erreur : " + ack.getError().getCodeErreur() + " - " + ack.getError().getMessage());
        }
        // les fenêtres de dialogue gardent la JVM en vie
        System.exit(0);
    }
}
