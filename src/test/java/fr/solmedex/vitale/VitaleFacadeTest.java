/*
 * Exercises the factory and facade against the library at LIB, using files copied into a TempDir
 * and no windows. Dialogs are answered by Script or NoDialogProvider, or skipped with setPin.
 * Between calls, tests change the library's inputs by rewriting lecteurs.txt, vitale.xml or
 * version.txt, or by deleting table files. They then check the Acknowledge status and CodeErreur,
 * or the code of the VitaleException the factory throws. appelsHn calls the JNA interface
 * directly.
 */
package fr.solmedex.vitale;

import static fr.solmedex.vitale.ModuleBouchon.LIB;
import static fr.solmedex.vitale.ModuleBouchon.copie;
import static fr.solmedex.vitale.ModuleBouchon.ecrire;
import static fr.solmedex.vitale.ModuleBouchon.ini;
import static fr.solmedex.vitale.ModuleBouchon.lecteurs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.ptr.IntByReference;

import fr.solmedex.vitale.internal.FabriqueAccesApiLec;
import fr.solmedex.vitale.internal.IApiLec;
import fr.solmedex.vitale.internal.SystemUtils;
import fr.solmedex.vitale.internal.output.ByteArray;
import fr.solmedex.vitale.model.Acknowledge;
import fr.solmedex.vitale.model.CardCpsInfo;
import fr.solmedex.vitale.model.CodeErreur;
import fr.solmedex.vitale.model.data.Dictionnaire;
import fr.solmedex.vitale.model.data.TAsnAmo;
import fr.solmedex.vitale.model.data.TAsnDonneesVitale;
import fr.solmedex.vitale.providers.NoDialogProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Les lectures de la facade, par VitaleFactory, JNApiLec et JNA, sur le stand-in de api_lec.
 */
class VitaleFacadeTest {

    @TempDir
    Path dossier;

    /**
     * Copies the module files before building, so each test that uses this helper starts from the
     * same files.
     */
    private VitaleFacade facade(DialogProvider provider) throws IOException {
        copie(dossier);
        return VitaleFactory.createWithContext(LIB, ini(dossier), null, provider).getVitaleFacade();
    }

    /**
     * Asserts KO first, so a wrong status fails here rather than as a NullPointerException on
     * getError.
     */
    private static CodeErreur erreur(Acknowledge ack) {
        assertEquals(Acknowledge.Status.KO, ack.getStatus());
        return ack.getError().getCodeErreur();
    }

    /**
     * Fails unless the call throws VitaleException, and returns its code for comparison with a
     * CodeErreur.
     */
    private static int codeRetour(Executable appel) {
        return assertThrows(VitaleException.class, appel).getCodeRetour();
    }

    @Test
    void initialisation() throws IOException {
        copie(dossier);
        VitaleFactory.VitaleRunningContext context = VitaleFactory.createWithContext(LIB, ini(dossier), null, new NoDialogProvider());

        assertEquals("6.2", context.getInformationAPI().getApiLecVitale().getVersion());
        // runningInfos is a plain map, keyed here by "Version lib" and "Librairie".
        assertEquals("6.2", context.getInformationAPI().getRunningInfos().get("Version lib"));
        assertEquals(LIB, context.getInformationAPI().getRunningInfos().get("Librairie"));
    }

    @Test
    void initialisationEnErreur() throws IOException {
        copie(dossier);
        NoDialogProvider provider = new NoDialogProvider();
        // Each step removes one more prerequisite, and the expected code shows which check comes
        // first.
        assertEquals(CodeErreur.ERR_INIT_LIB.getCode(), codeRetour(() -> VitaleFactory.createWithContext(dossier + "/absente.so", ini(dossier), null, provider)));
        ecrire(dossier.resolve("version.txt"), "5.4");
        assertEquals(CodeErreur.ERR_VERSION_LIB.getCode(), codeRetour(() -> VitaleFactory.createWithContext(LIB, ini(dossier), null, provider)));
        // version.txt still says 5.4 here, yet the result is ERR_INIT_TABLE. Likewise, a missing
        // ini masks everything else. This implies the checks run in the order ini, hab, table,
        // version.
        Files.delete(dossier.resolve("tablebin.lec"));
        assertEquals(CodeErreur.ERR_INIT_TABLE.getCode(), codeRetour(() -> VitaleFactory.createWithContext(LIB, ini(dossier), null, provider)));
        Files.delete(dossier.resolve("tablebin.hab"));
        assertEquals(CodeErreur.ERR_INIT_HAB.getCode(), codeRetour(() -> VitaleFactory.createWithContext(LIB, ini(dossier), null, provider)));
        Files.delete(dossier.resolve("api_lec.ini"));
        assertEquals(CodeErreur.ERR_INIT_FICHIER.getCode(), codeRetour(() -> VitaleFactory.createWithContext(LIB, ini(dossier), null, provider)));
    }

    @Test
    void createSansLibrairie() {
        // The library path is static state. appelsHn sets it to LIB, so it is cleared before
        // create falls back to its default path, which the message must end with.
        SystemUtils.setPath(null);
        VitaleException erreur = assertThrows(VitaleException.class, () -> VitaleFactory.create(new NoDialogProvider()));

        assertEquals(CodeErreur.ERR_INIT_LIB.getCode(), erreur.getCodeRetour());
        assertTrue(erreur.getMessage().endsWith("/opt/santesocial/api_lec/lib/libapileclux64.so"), erreur.getMessage());
    }

    @Test
    void lecteursDisponibles() throws IOException {
        VitaleFacade facade = facade(new NoDialogProvider());

        Acknowledge ack = facade.getAvailableReaders();
        // By default there are two readers, the CPS in one and the Vitale card in the other. The
        // ini is rewritten in CPS_EN_LIGNE mode with each resource on its own reader, and the
        // exact mix of "\n" and "\r\n" is asserted.
        assertEquals(2, ack.getCardReaders().size());
        String config = Files.readString(Path.of(ini(dossier)));
        assertTrue(config.contains("Mode=CPS_EN_LIGNE\nRessource_Vitale=Lecteur 2\r\nRessource_CPS=Lecteur 1\r\n"), config);

        // A single reader holding the Vitale card switches the ini to FLIP_FLOP, with both
        // resources on that reader.
        lecteurs(dossier, "Lecteur 3=vitale\n");
        assertEquals("Lecteur 3", facade.getAvailableReaders().getCardReaders().get(0).getName());
        config = Files.readString(Path.of(ini(dossier)));
        assertTrue(config.contains("Mode=FLIP_FLOP\nRessource_Vitale=Lecteur 3\r\nRessource_CPS=Lecteur 3\r\n"), config);

        // No reader at all returns a KO Acknowledge carrying ERR_LEC_NON_DETECT rather than
        // throwing.
        lecteurs(dossier, "");
        assertEquals(CodeErreur.ERR_LEC_NON_DETECT, erreur(facade.getAvailableReaders()));
    }

    @Test
    void lectureVitaleAvecCps() throws IOException {
        // The first PIN, 0000, is refused. The second prompt, messages.get(1), must announce 2
        // remaining attempts before 1234 is accepted.
        ModuleBouchon.Script script = new ModuleBouchon.Script("0000", "1234");
        script.choix = 1;
        Acknowledge ack = facade(script).readVitale(true);

        assertEquals(Acknowledge.Status.OK, ack.getStatus());
        assertTrue(script.messages.get(1).contains("il vous reste 2 essai(s)"), script.messages.toString());
        CardCpsInfo cps = ack.getCardCps();
        assertEquals("22", cps.getCodeCivilite());
        assertEquals("DUPONT", cps.getNomPatronymique());
        assertEquals("20281231", cps.getFinValidite());
        assertEquals(CardCpsInfo.TypeCarte.CPS, cps.getTypeCarte());
        // After the accepted PIN the incorrect-code count is back to 0.
        assertEquals(0, cps.getNbCodeIncorrect());
        assertEquals(1, ack.getBeneficiaireSelected());
        TAsnDonneesVitale vitale = ack.getCardVitale().getData();
        assertFalse(vitale.getTech().isCarteDeTest());
        // The fund and centre labels come from the dictionary tables, not from vitale.xml.
        assertEquals("CPAM de Paris", vitale.getTech().getCaisseLibelle());
        assertEquals("Centre de Paris 12", vitale.getTech().getCentreCarteLibelle());
        assertEquals(2, vitale.getListeBenef().size());
        TAsnAmo amo = vitale.getListeBenef().get(0).getAmo();
        assertEquals(List.of("CPAM de Paris", "Centre de Paris 12", "Assuré", "Droits du 01/01/2024 au 31/12/2026"),
                List.of(amo.getCodeCaisseLibelle(), amo.getCodeCentreLibelle(), amo.getCodeGestionLibelle(), amo.getListePeriodesDroits().get(0).getPeriodeLibelle()));
        amo = vitale.getListeBenef().get(1).getAmo();
        assertEquals(List.of("Mutuelle de Paris", "OC", "Enfant", "Droits du 01/01/2024 au 31/12/2025", "Droits prolongés en 2026"),
                List.of(amo.getCodeCaisseLibelle(), amo.getCodeCentreLibelle(), amo.getCodeGestionLibelle(), amo.getListePeriodesDroits().get(0).getPeriodeLibelle(),
                        amo.getListePeriodesDroits().get(1).getPeriodeLibelle()));
    }

    @Test
    void lectureVitaleEnErreur() throws IOException {
        ModuleBouchon.Script script = new ModuleBouchon.Script("1234");
        VitaleFacade facade = facade(script);
        // avantChoix runs between the card read and the beneficiary choice and rewrites vitale.xml
        // with another serial number. The read must then fail with ERR_CARTE_NON_CONCORDANTE and
        // return no Vitale data.
        script.avantChoix = () -> ecrire(dossier.resolve("vitale.xml"), lireVitaleXml().replace("0123456789", "9876543210"));
        Acknowledge ack = facade.readVitale(true);
        assertEquals(CodeErreur.ERR_CARTE_NON_CONCORDANTE, erreur(ack));
        assertNull(ack.getCardVitale());

        // With the Vitale reader empty and NoDialogProvider, the read ends with ERR_CARTE_ABSENTE.
        lecteurs(dossier, "Lecteur 1=cps\nLecteur 2=\n");
        facade = VitaleFactory.createWithContext(LIB, ini(dossier), null, new NoDialogProvider()).getVitaleFacade();
        facade.setPin("1234".toCharArray());
        assertEquals(CodeErreur.ERR_CARTE_ABSENTE, erreur(facade.readVitale(true)));

        // Three wrong PINs end the read with ERR_CARTE_INCORRECTE. The fourth PIN is never
        // requested, so one remains in the deque.
        script = new ModuleBouchon.Script("0000", "0000", "0000", "1234");
        facade = VitaleFactory.createWithContext(LIB, ini(dossier), null, script).getVitaleFacade();
        assertEquals(CodeErreur.ERR_CARTE_INCORRECTE, erreur(facade.readVitale(true)));
        assertEquals(1, script.pins.size());

        // la carte CPS insérée dans un autre lecteur que celui de la session
        lecteurs(dossier, "Lecteur 1=\nLecteur 2=vitale\n");
        // The empty Script gives no PIN. Its insertion moves the CPS to Lecteur 3, outside the
        // session's reader. The read must return ERR_LECTEUR within 10 seconds instead of looping.
        script = new ModuleBouchon.Script();
        script.insertion = () -> lecteurs(dossier, "Lecteur 2=vitale\nLecteur 3=cps\n");
        VitaleFacade autreLecteur = VitaleFactory.createWithContext(LIB, ini(dossier), null, script).getVitaleFacade();
        assertEquals(CodeErreur.ERR_LECTEUR, erreur(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> autreLecteur.readVitale(false))));
    }

    /**
     * Unchecked wrapper so the file can be read inside the avantChoix lambda.
     */
    private String lireVitaleXml() {
        try {
            return Files.readString(dossier.resolve("vitale.xml"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void lectureVitaleFlipFlop() throws IOException {
        copie(dossier);
        // One reader holding only the CPS. After the PIN, the insertion swaps it for the Vitale
        // card. messages must show exactly one PIN prompt, with a null message, and one Vitale
        // insertion prompt.
        lecteurs(dossier, "Lecteur 1=cps\n");
        ModuleBouchon.Script script = new ModuleBouchon.Script("1234");
        script.insertion = () -> lecteurs(dossier, "Lecteur 1=vitale\n");
        script.choix = 0;
        Acknowledge ack = VitaleFactory.createWithContext(LIB, ini(dossier), null, script).getVitaleFacade().readVitale(true);

        assertEquals(Acknowledge.Status.OK, ack.getStatus());
        assertEquals("DUPONT", ack.getCardCps().getNomPatronymique());
        assertEquals("MARTIN", ack.getCardVitale().getData().getListeBenef().get(0).getIdent().getNomUsuel());
        assertEquals(List.of("pin : null", "VITALE : Veuillez insérer votre carte Vitale dans le lecteur"), script.messages);
    }

    @Test
    void lectureVitaleSansCps() throws IOException {
        copie(dossier);
        // A "vitale-test" card sets isCarteDeTest. Reads without CPS return no CPS data and
        // trigger no dialog.
        lecteurs(dossier, "Lecteur 1=cps\nLecteur 2=vitale-test\n");
        ModuleBouchon.Script script = new ModuleBouchon.Script();
        VitaleFacade facade = VitaleFactory.createWithContext(LIB, ini(dossier), null, script).getVitaleFacade();

        Acknowledge ack = facade.readVitaleWithoutCps();
        assertEquals(Acknowledge.Status.OK, ack.getStatus());
        assertTrue(ack.getCardVitale().getData().getTech().isCarteDeTest());
        assertNull(ack.getCardCps());
        assertEquals(Acknowledge.Status.OK, facade.readVitaleDonneesIdentification(false).getStatus());

        // Calling Hn_Finir directly ends the library session outside the facade. The next read
        // must still return the card's serial number.
        FabriqueAccesApiLec.getAccesApiLec(FabriqueAccesApiLec.TYPE_ACCES_JNA).Hn_Finir(new IntByReference());
        assertEquals("0123456789", facade.readVitaleWithoutCps().getCardVitale().getData().getTech().getNumSerie());
        assertTrue(script.messages.isEmpty(), script.messages.toString());
    }

    @Test
    void sansDialogue() throws IOException {
        // This NoDialogProvider is preset to answer beneficiary 1.
        VitaleFacade facade = facade(new NoDialogProvider().selectBeneficiaire(1));
        facade.setPin("0000".toCharArray());
        assertEquals(CodeErreur.ERR_PINCODE_INACTIF, erreur(facade.readVitale(true)));
        // The single wrong PIN is counted in cps.essais as "1".
        assertEquals("1", Files.readString(dossier.resolve("cps.essais")));
        facade.setPin("1234".toCharArray());
        // Blanking the first codeRegime in vitale.xml leaves the card-level centre label null. The
        // first beneficiary's centre label is still resolved.
        ecrire(dossier.resolve("vitale.xml"), lireVitaleXml().replaceFirst("<codeRegime>01", "<codeRegime>"));

        Acknowledge ack = facade.readVitale(true);
        assertEquals(Acknowledge.Status.OK, ack.getStatus());
        assertEquals(1, ack.getBeneficiaireSelected());
        assertNull(ack.getCardVitale().getData().getTech().getCentreCarteLibelle());
        assertEquals("Centre de Paris 12", ack.getCardVitale().getData().getListeBenef().get(0).getAmo().getCodeCentreLibelle());
        // A known code, 10 in the gestion table, gives "Assuré". An unknown code, 99, gives null
        // rather than an error.
        assertEquals("Assuré", facade.getDictionnaireLibelle(Dictionnaire.Table.TABLE_GESTION.getCode(), "10", 0));
        assertNull(facade.getDictionnaireLibelle(Dictionnaire.Table.TABLE_GESTION.getCode(), "99", 0));
    }

    @Test
    void appelsHn() throws IOException {
        copie(dossier);
        // The JNA access needs the library path set first. This static value stays set for later
        // tests, which is why createSansLibrairie resets it.
        SystemUtils.setPath(LIB);
        IApiLec api = FabriqueAccesApiLec.getAccesApiLec(FabriqueAccesApiLec.TYPE_ACCES_JNA);
        IntByReference code = new IntByReference();
        IntByReference nbLecteurs = new IntByReference();
        IntByReference etat = new IntByReference();

        // Each Hn_ call returns 0 on success and fills its IntByReference and ByteArray outputs.
        // Init on this directory reports 2 readers.
        assertEquals(0, api.Hn_Init(dossier.toString(), nbLecteurs, code));
        assertEquals(2, nbLecteurs.getValue());
        // The ByteArray sizes are output buffer lengths. For example, the 8 bytes hold the date
        // "20281231" returned by ControleCPS.
        ByteArray nom = new ByteArray(27);
        assertEquals(0, api.Hn_IntroductionMstCPS(1, new ByteArray(2), nom, new ByteArray(1), etat, code));
        assertEquals("DUPONT", nom.getString());
        // Before ControleCPS presents the PIN, the state bitmask still includes CPS_CODE_INACTIF.
        assertTrue(CardCpsInfo.EtatCarte.getEtats(etat.getValue()).contains(CardCpsInfo.EtatCarte.CPS_CODE_INACTIF));
        ByteArray finValidite = new ByteArray(8);
        assertEquals(0, api.Hn_ControleCPS("1234", finValidite, new ByteArray(2), new ByteArray(1), new ByteArray(2), code));
        assertEquals("20281231", finValidite.getString());
        ByteArray donnees = new ByteArray(100000);
        // The buffer length is passed by reference next to the 100000-byte buffer, and the card
        // data comes back as XML text.
        assertEquals(0, api.Hn_LectureVitale(1, donnees, new IntByReference(100000), etat, code));
        assertTrue(donnees.getString().contains("<numSerie>0123456789</numSerie>"));
        ByteArray statut = new ByteArray(1);
        // The presence test on reader index 0 is expected to set the status byte to 1.
        assertEquals(0, api.Hn_TestPresence(0, statut, code));
        assertEquals(1, statut.getByte(0));
        // Ends the session that Hn_Init opened.
        assertEquals(0, api.Hn_Finir(code));
    }
}
