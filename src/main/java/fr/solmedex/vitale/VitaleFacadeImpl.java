/*
 * Drives a native card-reader library through JNA to read a CPS card and a Vitale card, returning
 * each outcome as an Acknowledge whose status turns KO when any step throws. init checks the
 * configuration directory and the library version. Each read then sets the mode and detects
 * readers, rewriting api_lec.ini when the reader set changes. startSession picks readers and opens
 * sessions, controleCPS checks the CPS card and PIN in mode 1, and the Vitale XML is parsed last.
 * Session ids live in IntByReference objects shared with a Cleaner action, so close() or garbage
 * collection closes any session still open, and chosen readers and cached CPS data are cleared
 * when their session closes.
 */
package fr.solmedex.vitale;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.sun.jna.ptr.IntByReference;

import fr.solmedex.vitale.internal.FabriqueAccesApiLec;
import fr.solmedex.vitale.internal.IApiLec;
import fr.solmedex.vitale.internal.SystemUtils;
import fr.solmedex.vitale.internal.VitaleXmlMapper;
import fr.solmedex.vitale.internal.output.ByteArray;
import fr.solmedex.vitale.internal.output.VitalePopulator;
import fr.solmedex.vitale.internal.structures.InfosLecteur;
import fr.solmedex.vitale.model.Acknowledge;
import fr.solmedex.vitale.model.CardCpsInfo;
import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.CardVitaleInfo;
import fr.solmedex.vitale.model.CodeErreur;
import fr.solmedex.vitale.model.InformationAPI;
import fr.solmedex.vitale.model.ReaderType;
import fr.solmedex.vitale.model.data.Dictionnaire;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;
import fr.solmedex.vitale.model.data.TAsnDonneesVitale;
import fr.solmedex.vitale.model.data.TAsnInfosTechniques;
import fr.solmedex.vitale.providers.NoDialogProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VitaleFacadeImpl implements VitaleFacade, AutoCloseable {

	
	private static final Logger log = LoggerFactory.getLogger(VitaleFacadeImpl.class);

	/**
	 * Native access built once by the factory and also held by State, so the cleaning action can
	 * close sessions without reaching this object.
	 */
	private final IApiLec jnaApiLec;
	/**
	 * Wraps the caller's provider so that a PIN given through setPin can be returned when the
	 * wrapped provider is a NoDialogProvider.
	 */
	private WrappedPinProvider dialogProvider;
	
	/**
	 * Directory of api_lec.ini, tablebin.hab and tablebin.lec; file names are appended directly,
	 * so the value has to end with a separator.
	 */
	private String modulePath;
	/**
	 * Readers from the last detection that differed from the stored list; null until the first
	 * successful detection.
	 */
	private List<CardReaderInfo> listeLecteur;
	/**
	 * True when the last detection found exactly one reader, which then serves both cards; null
	 * before any detection, which most checks treat as false.
	 */
	private Boolean modeFlipFlop;
	/**
	 * Readers chosen by initLecteurs; each is reset to null when its open session closes, so the
	 * next initLecteurs call chooses again.
	 */
	private CardReaderInfo lecteurVitale;
	private CardReaderInfo lecteurCps;
	
	/**
	 * Native session handles where 0 means no open session; the same objects are given to State,
	 * so cleaning zeroes the values seen here.
	 */
	private IntByReference sessionCpsId;
	private IntByReference sessionVitaleId;
	/**
	 * CPS data from the last full control, reused by controleCPS only in flip-flop mode; closing
	 * the CPS session clears it.
	 */
	private CardCpsInfo cardCps;
	/**
	 * 1 reads with CPS control, 2 reads without CPS, 3 reads only identification data; it stays 0
	 * until a read method sets it.
	 */
	private int mode; 
	
	private VitalePopulator vitalePopulator=new VitalePopulator();
	
	/**
	 * Environment details gathered by init and attached to InformationAPI; null before init.
	 */
	private Map<String, String> runningInfos;
	/**
	 * Caller name sent when opening sessions, with six random digits drawn per instance.
	 */
	private String appliAppelante="Vitale "+RandomStringUtils.randomNumeric(6);
	
	/**
	 * Remaining PIN attempts keyed by the cardholder name read from the CPS card, kept only after
	 * a wrong PIN and removed on any other answer.
	 */
	private Map<String, Integer> essaisRestants=new HashMap<>();
	
	
    /**
     * State is a static nested class holding no reference to the facade; a cleaning action that
     * referenced the facade would keep it reachable and never run.
     */
    private static final Cleaner cleaner = Cleaner.create();
    private final State state;
    private final Cleaner.Cleanable cleanable;
	   
	/**
	 * Session references must exist before State is built so that facade and cleaner share them;
	 * if registration with the caller's provider fails, an INIT_ERROR message is shown before the
	 * exception is rethrown.
	 */
	VitaleFacadeImpl(DialogProvider dialogProvider) {
		jnaApiLec = FabriqueAccesApiLec.getAccesApiLec(FabriqueAccesApiLec.TYPE_ACCES_JNA);
		sessionCpsId=new IntByReference(0);
		sessionVitaleId=new IntByReference(0);
		state = new State(jnaApiLec, sessionCpsId, sessionVitaleId);
	    cleanable = cleaner.register(this, state);
	    // modulePath is always null here because the field has no initializer, so the OS default
	    // is taken; init may override it later.
	    if (this.modulePath==null) {
			this.modulePath= getModulePath();
		}
	
		this.dialogProvider=new WrappedPinProvider(dialogProvider);
		try {
			dialogProvider.registerFacade(this);
		} catch (VitaleException e) {
			dialogProvider.showError(Errors.INIT_ERROR.getMessage(), CardType.VITALE);
			throw e;
		}
	
	}
	
	InformationAPI init(VitaleFactory.VitaleRunningContext config) throws VitaleException {
		if (config!=null) {
			if (StringUtils.isNotEmpty(config.getLibFilePath())) {
				SystemUtils.setPath(config.getLibFilePath());
			}
			if (StringUtils.isNotEmpty(config.getCryptoFilePath())) {
				try {
					// A crypto library that fails to load is only logged, so init goes on.
					System.load(config.getCryptoFilePath());
				} catch (Throwable ex) {
					log.warn("Crypto lib non trouvé: "+config.getCryptoFilePath(), ex);
				}
			}
			
			// An ini path containing a dot is taken as a file and cut just after its last
			// separator, e.g. "/etc/x/api_lec.ini" gives "/etc/x/"; a path without a dot is used
			// as the directory as it is.
			if (StringUtils.isNotEmpty(config.getIniFilePath())) {
				if (config.getIniFilePath().contains(".")) {
					this.modulePath=config.getIniFilePath().substring(0, config.getIniFilePath().lastIndexOf(File.separator)+1);
				}
				else {
					this.modulePath=config.getIniFilePath();
				}				
			}
		}
		// runningInfos is filled before getInformationsAPI runs, so the returned object already
		// carries this map.
		this.runningInfos=new HashMap<>();
		runningInfos.put("OS", SystemUtils.name());
		runningInfos.put("X86 architecture", String.valueOf(SystemUtils.isX86Architecture()));
		runningInfos.put("Librairie", SystemUtils.getLibPath());
		SystemUtils.declarationInstance();
		runningInfos.put(".ini", modulePath+"api_lec.ini");
		File file = new File(modulePath+"api_lec.ini");
		if (!file.exists()) {
			throw new VitaleException(CodeErreur.ERR_INIT_FICHIER.getLabel()+" - "+modulePath+"api_lec.ini", CodeErreur.ERR_INIT_FICHIER);
		}
		file = new File(modulePath+"tablebin.hab");
		if (!file.exists()) {
			throw new VitaleException(CodeErreur.ERR_INIT_HAB.getLabel()+" - "+modulePath+"tablebin.hab", CodeErreur.ERR_INIT_HAB);
		}
		file = new File(modulePath+"tablebin.lec");
		if (!file.exists()) {
			throw new VitaleException(CodeErreur.ERR_INIT_TABLE.getLabel() +" - "+modulePath+"tablebin.lec", CodeErreur.ERR_INIT_TABLE);
		}
		InformationAPI info=getInformationsAPI();
		// The version string is parsed as a float, so "5.10" gives 5.1 and is rejected while "6.0"
		// passes.
		if (Float.parseFloat(info.getApiLecVitale().getVersion())<6) {
			throw new VitaleException("La version supportée doit être supérieur à 6.0", CodeErreur.ERR_VERSION_LIB);
		}
		runningInfos.put("Version lib", info.getApiLecVitale().getVersion());
		info.setRunningInfos(runningInfos);
		
		return info;
	}
	
	/**
	 * Rewrites api_lec.ini in place as UTF-8 after closing both sessions, so the next startSession
	 * must reopen them and, where a session was open, choose its reader again.
	 */
	void updateInitConfig() {
		closeCpsSession();
		closeVitaleSession();
		Path path= Path.of(modulePath+"api_lec.ini");
		Charset charset = StandardCharsets.UTF_8;
		try {
			String content = new String(Files.readAllBytes(path), charset);
			// The Mode line is toggled by literal text, so a file holding neither value keeps its
			// Mode line unchanged.
			if (modeFlipFlop!=null && modeFlipFlop) {
				content = content.replaceAll("Mode=CPS_EN_LIGNE", "Mode=FLIP_FLOP");
			}
			else {
				content = content.replaceAll("Mode=FLIP_FLOP", "Mode=CPS_EN_LIGNE");
			}
			// Each pattern matches the key, the rest of its line and any following line breaks,
			// which are replaced by the new value and a single CRLF; e.g. "Ressource_CPS=Old\n\nX"
			// becomes "Ressource_CPS=New\r\nX".
			String RESOURCE_VITALE="Ressource_Vitale=(.*)[\n\r]*";
			String RESOURCE_CPS="Ressource_CPS=(.*)[\n\r]*";
	
			String vitaleLec="";
			String cpsLec="";
			// modeFlipFlop was set just before by _getAvailableReaders, the only caller, so it is
			// not null here.
			if (modeFlipFlop) {
				vitaleLec=listeLecteur.get(0).getName();
				cpsLec=listeLecteur.get(0).getName();
			}
			else {
				// Each card takes the first reader typed for it, else the first AUTRE or
				// PAS_DE_CARTE reader, else an empty name; e.g. [A TYPE_CPS, B AUTRE] gives Vitale
				// B and CPS A.
				vitaleLec=listeLecteur.stream().filter(l->l.getReaderType()==ReaderType.TYPE_VITALE).findFirst().map(CardReaderInfo::getName).orElseGet(()->listeLecteur.stream().filter(l->l.getReaderType()==ReaderType.AUTRE || l.getReaderType()==ReaderType.PAS_DE_CARTE).findFirst().map(CardReaderInfo::getName).orElse(""));
				cpsLec=listeLecteur.stream().filter(l->l.getReaderType()==ReaderType.TYPE_CPS).findFirst().map(CardReaderInfo::getName).orElseGet(()->listeLecteur.stream().filter(l->l.getReaderType()==ReaderType.AUTRE || l.getReaderType()==ReaderType.PAS_DE_CARTE).findFirst().map(CardReaderInfo::getName).orElse(""));				
			}
			content = content.replaceAll(RESOURCE_VITALE, "Ressource_Vitale="+vitaleLec+"\r\n");
			content = content.replaceAll(RESOURCE_CPS, "Ressource_CPS="+cpsLec+"\r\n");
			Files.writeString(path,content, charset);	
		} catch (IOException e) {
			throw new VitaleException("Impossible de mettre à jour le mode dans "+path, e);
		}
		
	}
	
	@Override
	public void close() throws Exception {
		cleanable.clean();
		
	}
	/**
	 * Default configuration directory by OS; an unrecognised OS raises ERR_INIT_FICHIER.
	 */
	private String getModulePath() {
		if (SystemUtils.isWindows()) {
			if (SystemUtils.isX86Architecture()) {
				 return System.getenv("ALLUSERSPROFILE")+"\\santesocial\\api_lec\\";
			}
			else {
				return System.getenv("ALLUSERSPROFILE")+"\\santesocial\\api_lec64\\";
			}
		}
		else if (SystemUtils.isMac() || SystemUtils.isMacOSX()) {
			return "/Library/Application Support/santesocial/apilec/";
		}
		else if (SystemUtils.isUnix()) {
			return "/etc/opt/santesocial/api_lec/";
		}

		throw new VitaleException(CodeErreur.ERR_INIT_FICHIER.getCode());
	}
	@Override
	public void selectReader(String cardReaderName) {
		
	}

	
	/**
	 * Public entry point that reports detection failures as a KO acknowledgement instead of
	 * throwing.
	 */
	public Acknowledge getAvailableReaders() {
		Acknowledge ack=Acknowledge.builder().status(Acknowledge.Status.OK).build();
		try {
			_getAvailableReaders(ack);
		}catch(Exception ex) {
			handleException(ack, ex);	
		}
		return ack;
		
	}
	
	/**
	 * Queries up to four reader slots, keeps the first ones up to the reported count, and
	 * re-derives flip-flop mode from that count on every call. The ini file is rewritten only when
	 * the new list differs from the stored one, so repeated reads with unchanged readers skip file
	 * writes. A nonzero native code or zero readers throws.
	 */
	public void _getAvailableReaders(Acknowledge ack) {
		IntByReference iCodeCompl=new IntByReference();
		iCodeCompl.setValue(0);
		IntByReference iNbLecteurs=new IntByReference();
		iNbLecteurs.setValue(0);
		InfosLecteur[] listeLecteurs=new InfosLecteur[4];
		short codeErreur = jnaApiLec.Lec_ListeLecteurs(modulePath, listeLecteurs, iNbLecteurs, iCodeCompl);
		if (codeErreur!=0) {
			throw new VitaleException("Impossible de détecter les lecteurs", codeErreur);
		}
		if (iNbLecteurs.getValue()>0) {
			List<CardReaderInfo> lecteurs=Arrays.stream(listeLecteurs).limit(iNbLecteurs.getValue()).map(InfosLecteur::toCardReaderInfo).collect(Collectors.toList());
			modeFlipFlop=lecteurs.size()==1;
			if (!isSameLecteurs(lecteurs)) {
				listeLecteur=lecteurs;
				updateInitConfig();			
			}			
			// listeLecteur is now either the new list or an earlier list judged equal to it.
			ack.setCardReaders(listeLecteur);	
			this.dialogProvider.setReaders(listeLecteur);
		}
		else {
			throw new VitaleException(CodeErreur.ERR_LEC_NON_DETECT);
		}
	}
	
	/**
	 * Compares reader sets by name alone when the new list has one reader, and by name plus type
	 * otherwise; the new list's size picks the key for both lists. Old [A TYPE_VITALE, B TYPE_CPS]
	 * and new [A TYPE_CPS, B TYPE_VITALE] differ, while old [A TYPE_VITALE] and new [A
	 * PAS_DE_CARTE] match. A null stored list gives an empty set, so any non-empty new list counts
	 * as different.
	 */
	private boolean isSameLecteurs(List<CardReaderInfo> lecteurs){
		Set<String> names=listeLecteur!=null?listeLecteur.stream().map(e->e.getName()+(lecteurs.size()==1?"":"_"+e.getReaderType().name())).collect(Collectors.toCollection(HashSet::new)):new HashSet<String>();
		return lecteurs.stream().allMatch(c->names.contains(c.getName()+(lecteurs.size()==1?"":"_"+c.getReaderType().name())))    && lecteurs.size() == names.size();
	}
	
	/**
	 * Mode 1: detect readers, open both sessions, control the CPS card, then read the Vitale card
	 * with both session ids. controleCPS runs here even when openCpsSession already ran it on a
	 * new session; in flip-flop mode that second call reuses the cached card.
	 */
	public Acknowledge readVitale(boolean selectBeneficiaire) {
		log.debug("readVitale({})", selectBeneficiaire);
		Acknowledge ack=Acknowledge.builder().status(Acknowledge.Status.OK).build();
		try {
			changeMode(1);
			_getAvailableReaders(ack);
			startSession(ack);
			controleCPS(ack);
	
			_readVitale(ack, selectBeneficiaire);
			
			
		}catch(Exception ex) {
			handleException(ack, ex);
		}
		return ack;
	}

	/**
	 * A mode above 1 lets initLecteurs choose without a CPS reader, and only mode 1 opens a CPS
	 * session; the Vitale session is always opened. Each open is skipped while its id is nonzero.
	 */
	private void startSession(Acknowledge ack) {
		log.debug("startSession()");
		initLecteurs(ack, mode>1);
		if (mode==1) {
			openCpsSession(ack);
		}
		openVitaleSession(ack);
	}

	/**
	 * Runs only when no CPS session is open. The Vitale session is closed first, so startSession
	 * reopens it after this one, and cardCps is dropped so the control that follows checks card
	 * and PIN again.
	 */
	private void openCpsSession(Acknowledge ack) {
		log.debug("openCpsSession()");
		if (sessionCpsId.getValue()==0) {
			closeVitaleSession();
			cardCps=null;
			IntByReference pusCodeErreur =new IntByReference(0);
			int codeRetour = jnaApiLec.Lec_OuvertureSessionCPS(modulePath, appliAppelante, sessionCpsId, pusCodeErreur);
			// handleCodeRetour throws on codes 1 to 99 before controleCPS runs.
			handleCodeRetour(codeRetour, ack);
			controleCPS(ack);
		}
	}

	/**
	 * In flip-flop mode a native answer of ERR_SESSION_OUVERTE is not raised: the open CPS session
	 * id is reused as the Vitale session id. Any other answer, or any answer outside flip-flop,
	 * goes through handleCodeRetour.
	 */
	private void openVitaleSession(Acknowledge ack) {
		log.debug("openVitaleSession()");
		if (sessionVitaleId.getValue()==0) {
			IntByReference pusCodeErreur= new IntByReference(0);
			int codeRetour = jnaApiLec.Lec_OuvertureSessionVitale(modulePath, appliAppelante,sessionVitaleId, pusCodeErreur);
			if (this.modeFlipFlop==null || !this.modeFlipFlop || codeRetour!=CodeErreur.ERR_SESSION_OUVERTE.getCode()) {
				handleCodeRetour(codeRetour, ack);
			}
			else {
				sessionVitaleId.setValue(sessionCpsId.getValue());
			}
		}
	}

	/**
	 * Checks the inserted CPS card and its PIN, then stores the result both in ack and in cardCps.
	 * The insertion buffers hold 2 bytes of civility code and 27 of surname.
	 */
	private void controleCPS(Acknowledge ack) {
		log.debug("controleCPS()");
		if (this.modeFlipFlop!=null && this.modeFlipFlop && this.cardCps!=null) { //On garde les données
			ack.setCardCps(cardCps);
			return ;
		}
		IntByReference pusCodeErreur =new IntByReference(0);
		int tempAttente=1;
		ByteArray baCodeCivilite = new ByteArray(2);
		ByteArray baNomPatronymique = new ByteArray(27);
		IntByReference iEtatCarte = new IntByReference(0);
		int codeRetour=0;
		int loopIndex=0;
		// The user is asked to insert a card on timeout or on a wrong or unknown card. A lost
		// session or a mute card reopens both sessions, at most 4 times before the last code is
		// raised; any other code goes to handleCodeRetour, and the loop ends once no error is left.
		do {
			codeRetour = jnaApiLec.Lec_IntroductionMstCPS(sessionCpsId.getValue(), tempAttente, baCodeCivilite,
					baNomPatronymique, iEtatCarte, pusCodeErreur);
			// When the first insertion reports CPS_CODE_INACTIF, insertion is called once more and
			// its code replaces the first one.
			codeRetour =retryIfCpsInactive(pusCodeErreur, tempAttente, baCodeCivilite, baNomPatronymique, iEtatCarte, codeRetour);
			if (codeRetour == CodeErreur.ERR_TIMEOUT.getCode() || codeRetour == CodeErreur.ERR_CARTE_INCORRECTE.getCode() || codeRetour == CodeErreur.ERR_CARTE_INCONNUE.getCode()) {
				boolean ok = dialogProvider.waitUserAction("Veuillez insérer votre carte CPS dans le lecteur", CardType.CPS);
				if (!ok) {
					throw new VitaleException("Carte CPS non insérée", CodeErreur.ERR_CARTE_ABSENTE);
				}
			}
			else if (loopIndex>3) {
				handleCodeRetour(codeRetour, ack);	
			}
			else if (codeRetour == CodeErreur.ERR_SESSION_INCONNUE.getCode() || codeRetour == CodeErreur.ERR_CARTE_MUETTE.getCode()) {
				closeCpsSession();
				closeVitaleSession();
				startSession(ack);
				codeRetour=1;
				loopIndex++;
			}
			else {
				handleCodeRetour(codeRetour, ack);
			}
		} while (codeRetour > 0 && codeRetour < 100);
		String nomPatronymique=baNomPatronymique.getString();
		CardCpsInfo.CardCpsInfoBuilder cardCps=CardCpsInfo.builder().codeCivilite(baCodeCivilite.getString()).nomPatronymique(nomPatronymique).etatsCarte(CardCpsInfo.EtatCarte.getEtats(iEtatCarte.getValue()));
		
		ByteArray finValidite = new ByteArray(8);
		ByteArray identAppli = new ByteArray(10);
		ByteArray typeCarte = new ByteArray(2);
		ByteArray pcPresentPINCode = new ByteArray(1);
		ByteArray categorie = new ByteArray(2);
		// "0000" is sent when the card state lacks CPS_CODE_INACTIF, in which case no PIN is
		// asked.
		String codePin="0000";
		String message=null;
		// A count left by an earlier wrong PIN for the same cardholder name is shown on the first
		// prompt.
		if (essaisRestants.containsKey(nomPatronymique)) {
			message="Il vous reste "+essaisRestants.get(nomPatronymique)+" essai(s)";
		}
		// Only a wrong PIN loops again; any other code that handleCodeRetour does not throw clears
		// the stored count and ends the loop.
		do {
			// The PIN is asked on each pass while the insertion state holds CPS_CODE_INACTIF; a
			// null answer aborts with ERR_PINCODE_INACTIF.
			if (CardCpsInfo.EtatCarte.getEtats(iEtatCarte.getValue()).contains(CardCpsInfo.EtatCarte.CPS_CODE_INACTIF)) {
				char[] result=dialogProvider.getPin(message);
				if (result==null) {
					throw new VitaleException("Code pin non renseigné", CodeErreur.ERR_PINCODE_INACTIF);
				}
				else {
					codePin=new String(result);
				}
			}
			codeRetour = jnaApiLec.Lec_ControleCPS(sessionCpsId.getValue(), codePin, finValidite, identAppli, typeCarte, pcPresentPINCode, categorie, pusCodeErreur);
			if (codeRetour==CodeErreur.ERR_PINCODE_INACTIF.getCode()) {
				// The remaining count is 3 minus the one-character value returned in
				// pcPresentPINCode; e.g. "1" gives 2 attempts left, which is stored and shown at
				// the next prompt.
				Integer nbEssaisRestants = 3-Integer.valueOf(pcPresentPINCode.getString());
				essaisRestants.put(nomPatronymique, nbEssaisRestants);
				message="Code pin invalide, il vous reste "+nbEssaisRestants +" essai(s)";
				// The wrong PIN is forgotten, so that a provider that cannot be asked does not
				// present it again.
				dialogProvider.lastPin=null;
			}
			else {
				essaisRestants.remove(nomPatronymique);
				handleCodeRetour(codeRetour, ack);
			}
		}while(codeRetour==CodeErreur.ERR_PINCODE_INACTIF.getCode());
		
		// nbCodeIncorrect parses the same byte used for the remaining-attempt count.
		cardCps.finValidite(finValidite.getString()).typeCarte(CardCpsInfo.getTypeCarte(typeCarte.getString())).nbCodeIncorrect(Integer.valueOf(pcPresentPINCode.getString()));
		
		// The populated instance goes into ack, and a second instance built from the same builder
		// is cached for flip-flop reuse.
		ack.setCardCps(cardCps.build());
		vitalePopulator.populate(ack.getCardCps(), this);
		
		this.cardCps=cardCps.build();
		log.debug(cardCps.toString());
	}

	
	/**
	 * Returns the given code unless the state reports CPS_CODE_INACTIF, in which case it returns
	 * the code of a second insertion call made with the same buffers.
	 */
	private int retryIfCpsInactive(IntByReference pusCodeErreur, int tempAttente, ByteArray baCodeCivilite, ByteArray baNomPatronymique, IntByReference iEtatCarte, int codeRetour) {
		if (CardCpsInfo.EtatCarte.getEtats(iEtatCarte.getValue()).contains(CardCpsInfo.EtatCarte.CPS_CODE_INACTIF)) {
			codeRetour = jnaApiLec.Lec_IntroductionMstCPS(sessionCpsId.getValue(), tempAttente, baCodeCivilite,
					baNomPatronymique, iEtatCarte, pusCodeErreur);
		}
		return codeRetour;
	}
	
	/**
	 * True only when both readers are equal and the first has the given type.
	 */
	private boolean _sameReader(CardReaderInfo cardReader1, CardReaderInfo  cardReader2, ReaderType type) {
		return cardReader1.equals(cardReader2) && cardReader1.getReaderType()==type;
	}
	
	/**
	 * Chooses the Vitale and CPS readers and passes their names to Lec_InitLecteurs, returning at
	 * once while the needed readers are already chosen. With one reader both cards use it; with
	 * several, each card takes the first reader of its type. With neither flip-flop nor more than
	 * one reader in the list, nothing is chosen.
	 */
	private void initLecteurs(Acknowledge ack, boolean withoutCps) {
		IntByReference pusCodeErreur =new IntByReference(0);
		if ((lecteurVitale!=null && (lecteurCps!=null || withoutCps))  ) {
			return ;
		}
		if (this.modeFlipFlop!=null && modeFlipFlop) {
			CardReaderInfo car1=listeLecteur.get(0);
			lecteurCps=car1; 
			lecteurVitale=car1;
			int codeRetour = jnaApiLec.Lec_InitLecteurs(modulePath, lecteurVitale.getName(), lecteurCps.getName(), pusCodeErreur);
			handleCodeRetour(codeRetour, ack);
			return ;
		}
		else if (listeLecteur!=null && listeLecteur.size()>1) {
			Optional<CardReaderInfo> carteVitale = listeLecteur.stream().filter(lect->lect.getReaderType()==ReaderType.TYPE_VITALE).findFirst();
			Optional<CardReaderInfo> carteCps = listeLecteur.stream().filter(lect->lect.getReaderType()==ReaderType.TYPE_CPS).findFirst();
			// A missing type is filled from the other side: with only a CPS-typed reader, the
			// Vitale card takes the first non-CPS reader, and with only a Vitale-typed one the CPS
			// card takes the first non-Vitale reader; e.g. [A AUTRE, B TYPE_CPS] gives Vitale A,
			// CPS B.
			if (carteVitale.isEmpty() && carteCps.isPresent()) {
				carteVitale=listeLecteur.stream().filter(lect->lect.getReaderType()!=ReaderType.TYPE_CPS).findFirst();
			}
			if (carteVitale.isPresent() && carteCps.isEmpty()) {
				carteCps=listeLecteur.stream().filter(lect->lect.getReaderType()!=ReaderType.TYPE_VITALE).findFirst();
			}
			// When a needed reader is still missing, the user is asked to insert the matching
			// card, readers are detected again and the choice is retried; this repeats until
			// readers are found or the user refuses, which raises ERR_CARTE_ABSENTE.
			if (withoutCps && carteVitale.isEmpty() ) {
				boolean accept = dialogProvider.waitUserAction("Veuillez introduite une carte vitale \nafin de détecter automatiquement le lecteur utilisé", CardType.VITALE);
				if (!accept) {
					throw new VitaleException("Impossible de détecter les lecteurs", CodeErreur.ERR_CARTE_ABSENTE);
				}else {
					_getAvailableReaders(ack);
					initLecteurs(ack, withoutCps);
				}
			}
			else if (carteVitale.isEmpty() || (carteCps.isEmpty() && !withoutCps)) {
				CardType cardType=CardType.VITALE;
				String message="";
				if (carteVitale.isEmpty() && carteCps.isEmpty()) {
					message = "une carte vitale et une carte CPS";
				}
				else if (carteVitale.isEmpty()) {
					message = "une carte vitale";
				}
				else {
					cardType=CardType.CPS;
					message = "une carte CPS";
				}
				boolean accept = dialogProvider.waitUserAction("Veuillez introduite "+message+" \nafin de détecter automatiquement les lecteurs utilisés", cardType);
				if (!accept) {
					throw new VitaleException("Impossible de détecter les lecteurs", CodeErreur.ERR_CARTE_ABSENTE);
				}else {
					_getAvailableReaders(ack);
					initLecteurs(ack, withoutCps);
				}
			}
			else {
				lecteurVitale=carteVitale.get();
				// Without CPS control and with no CPS reader, the Vitale reader is also given as
				// the CPS reader.
				lecteurCps=(withoutCps && carteCps.isEmpty())?carteVitale.get(): carteCps.get();
				int codeRetour = jnaApiLec.Lec_InitLecteurs(modulePath, lecteurVitale.getName(), lecteurCps.getName(), pusCodeErreur);
				handleCodeRetour(codeRetour, ack);				
			}
			
		}
	}
	

	
	/**
	 * Mode 2: same as readVitale but opens no CPS session and skips the CPS control.
	 */
	public Acknowledge readVitaleWithoutCps(boolean selectBeneficiaire) {
		Acknowledge ack=Acknowledge.builder().status(Acknowledge.Status.OK).build();
		try {
			changeMode(2);
			_getAvailableReaders(ack);
			startSession(ack);
	
			_readVitale(ack, selectBeneficiaire);
		}catch(Exception ex) {
			handleException(ack, ex);
		}
		return ack;
	}
	
	public Acknowledge readVitaleWithoutCps() {
		return readVitaleWithoutCps(false);
	}
	
	/**
	 * Mode 3: like mode 2, but _readVitale fetches only identification data.
	 */
	public Acknowledge readVitaleDonneesIdentification(boolean selectBeneficiaire) {
		Acknowledge ack=Acknowledge.builder().status(Acknowledge.Status.OK).build();
		try {
			changeMode(3);
			_getAvailableReaders(ack);
			startSession(ack);
	
			_readVitale(ack, selectBeneficiaire);
		}catch(Exception ex) {
			handleException(ack, ex);
		}
		return ack;
	}
	

	/**
	 * The mode decides which sessions startSession opens and which read _readVitale performs.
	 */
	private void changeMode(int mode) {
		if (mode!=this.mode) {
			this.mode=mode;	
		}
	}
	
	/**
	 * Waits for a Vitale card, reads its data as XML into a 100000-byte buffer, parses it and
	 * attaches it to ack together with the chosen beneficiary index.
	 */
	private void _readVitale(Acknowledge ack, boolean selectBeneficiaire) {
		log.debug("_readVitale()");
		IntByReference pusCodeErreur =new IntByReference(0);
		int tempAttente=1;
		IntByReference psEtatCarte = new IntByReference(0);
		int codeRetour = 0;	
		int loopIndex=0;
		do {
			codeRetour =jnaApiLec.Lec_IntroductionMstVitale(sessionVitaleId.getValue(), tempAttente, psEtatCarte, pusCodeErreur);
			if (codeRetour == CodeErreur.ERR_TIMEOUT.getCode() || codeRetour == CodeErreur.ERR_CARTE_INCORRECTE.getCode() || codeRetour == CodeErreur.ERR_CARTE_INCONNUE.getCode()) {
				boolean ok= dialogProvider.waitUserAction("Veuillez insérer votre carte Vitale dans le lecteur",CardType.VITALE);
				if (!ok) {
					throw new VitaleException("Carte vitale non insérée", CodeErreur.ERR_CARTE_ABSENTE);
				}
			}
			else {
				// A lost Vitale session reopens both sessions and forces another pass, at most 4
				// times before the last code is raised.
				if (loopIndex>3) {
					handleCodeRetour(codeRetour, ack);
				}
				else if (codeRetour == CodeErreur.ERR_SESSION_INCONNUE.getCode()) {
					closeCpsSession();
					closeVitaleSession();
					startSession(ack);
					codeRetour =1;
					loopIndex++;
				}
				else {
					handleCodeRetour(codeRetour, ack);
				}
			}
		} while (codeRetour > 0 && codeRetour < 100);
		
		// iLgDonnee goes in as the buffer size.
		IntByReference iLgDonnee =new IntByReference(100000);
		ByteArray baDonneesSortie =new ByteArray(iLgDonnee.getValue());
		pusCodeErreur =new IntByReference(0);
		if (mode==3) {
			codeRetour = jnaApiLec.Lec_LectureVitaleDonneesIdentification(sessionVitaleId.getValue(), baDonneesSortie,iLgDonnee , pusCodeErreur);
		}
		else {
			// Other modes also pass the CPS session id, which in mode 2 is 0 unless a CPS session
			// is still open from an earlier read.
			codeRetour = jnaApiLec.Lec_LectureVitale(sessionVitaleId.getValue(), sessionCpsId.getValue(), baDonneesSortie, iLgDonnee, pusCodeErreur);
		}
		handleCodeRetour(codeRetour, ack);	
		// DATA
		ObjectMapper objectMapper=new VitaleXmlMapper();
		TAsnDonneesVitale vitale =null;
		try {
			vitale=objectMapper.readValue(baDonneesSortie.getBytes(),TAsnDonneesVitale.class);
			// A tech block is created when the XML has none, so the test-card flag can always be
			// set.
			if (vitale.getTech()==null) {
				vitale.setTech(new TAsnInfosTechniques());
			}	
			// carteDeTest is true only when the insertion state equals 4096 exactly.
			vitale.getTech().setCarteDeTest(psEtatCarte.getValue()==4096);
		}
		catch(IOException ex) {
			throw new VitaleException("Impossible de lire le flux XML de la carte vitale",ex);
		}

		ack.setCardVitale(CardVitaleInfo.builder().data(vitale).build());	
		vitalePopulator.populate(ack.getCardVitale(), this);
		//Proposition au medecin de chosir le bénéficiaire ,
		//si benef differents	
		if (selectBeneficiaire && ack.getCardVitale().getData().getListeBenef().size()>1) {
				ack.setBeneficiaireSelected(dialogProvider.selectBeneficiaire(ack.getCardVitale().getData().getListeBenef()));
				checkSameCard(ack);
		}
		else {
			ack.setBeneficiaireSelected(0);
		}
		log.debug(ack.getCardVitale().toString());
	}
	
	

	/**
	 * Asks the library for its description, passing 640 as the information length and a
	 * 100000-byte buffer, then maps the XML with a plain XmlMapper. A nonzero return raises that
	 * code with an empty message, and a mapping error raises ERR_LOGICIEL. runningInfos is
	 * attached as it stands, so it is null before init.
	 */
	public InformationAPI getInformationsAPI() {
		try {
			IntByReference pusCodeErreur =new IntByReference(0);
			IntByReference iLgDonnee =new IntByReference(100000);
			ByteArray baDonneesSortie =new ByteArray(iLgDonnee.getValue());
			IntByReference pusLgInformations=new IntByReference(640);
			int codeRetour = jnaApiLec.Lec_InformationsAPI(modulePath, pusLgInformations, baDonneesSortie, pusCodeErreur);
			if (codeRetour!=0) {
				log.warn("Api non trouvé ("+codeRetour+")");
				throw new VitaleException("", codeRetour);
			}
			
			XmlMapper xmlMapper=new XmlMapper();
			
			InformationAPI toReturn= xmlMapper.readValue(baDonneesSortie.getString(), InformationAPI.class);
			toReturn.setRunningInfos(this.runningInfos);
			return toReturn;
		} catch (JsonProcessingException ex) {
			log.error(ex.getMessage(), ex);
			throw new VitaleException(ex.getMessage(), CodeErreur.ERR_LOGICIEL);
		}
	}
	
	
	/**
	 * Looks up a label in a native dictionary table and decodes it as ISO-8859-1, returning null
	 * when the lookup fails. For TABLE_DROIT the given code is sent as the period and the code
	 * becomes "1" for position 0 and "2" for any other; e.g. code "X" at position 3 sends period
	 * "X" with code "2". Other tables send an empty period.
	 */
	public String getDictionnaireLibelle(int tableCode, String code, int position) {
		IntByReference pusCodeErreur = new IntByReference(0);
		ByteArray libelle = new ByteArray(128);
		IntByReference libelleSize = new IntByReference(128);
		String periode = "";
		if (tableCode == Dictionnaire.Table.TABLE_DROIT.getCode()) {
			periode = code;
			code = position == 0 ? "1" : "2";
		}

		int codeRetour = jnaApiLec.Lec_Dictionnaire(modulePath, tableCode, code, periode, libelle, libelleSize,
				pusCodeErreur);
		if (codeRetour != 0) {
			log.warn("Dictionnaire non trouvé pour la table " + tableCode + " et le code " + code + " (" + codeRetour
					+ ")");
			return null;
		}
		return new String(libelle.getBytes(), Charset.forName("ISO-8859-1"));
	}
	
	/**
	 * Marks ack KO and stores message, stack trace and error code: a VitaleException's code mapped
	 * by CodeErreur.getError, or ERR_INCONNUE for any other exception.
	 */
	private void handleException(Acknowledge ack, Exception ex) {
		ack.setStatus(Acknowledge.Status.KO);
		log.error(ex.getMessage()+(ex instanceof VitaleException?((VitaleException)ex).getCodeRetour():""), ex);
		if (ex instanceof VitaleException) {
			ack.setError(Acknowledge.Error.builder().message(ex.getMessage()).trace(ex.getStackTrace()).codeErreur(CodeErreur.getError(((VitaleException)ex).getCodeRetour())).build());
		}
		else {
			ack.setError(Acknowledge.Error.builder().message(ex.getMessage()).trace(ex.getStackTrace()).codeErreur(CodeErreur.ERR_INCONNUE).build());
		}
	}
	
	
	/**
	 * Returns the caller's provider, not the wrapper.
	 */
	public DialogProvider getDialogProvider() {
		return dialogProvider.getWrapped();
	}
	
	/**
	 * Re-reads the card without CPS and compares its serial number with the first read. A failed
	 * re-read leaves no card data in its acknowledgement, so the NullPointerException is caught
	 * and ERR_CARTE_NON_CONCORDANTE is raised just as for different serials; in both cases the
	 * card data is removed from ack. The re-read also leaves mode at 2.
	 */
	private void checkSameCard(Acknowledge ack) throws VitaleException {
		Acknowledge newAck=readVitaleWithoutCps(false);	
		try {
			if (!ack.getCardVitale().getData().getTech().getNumSerie().equals(newAck.getCardVitale().getData().getTech().getNumSerie())) {
				ack.setCardVitale(null);
				throw new VitaleException(CodeErreur.ERR_CARTE_NON_CONCORDANTE);
			}
			
		}
		catch (NullPointerException ex) {
			ack.setCardVitale(null);
			throw new VitaleException(CodeErreur.ERR_CARTE_NON_CONCORDANTE);
		}
	}
	/**
	 * Closes the CPS session then the Vitale session, each only when its id is nonzero, and zeroes
	 * each id so another run does nothing. It holds only the native access and the shared id
	 * references, and unlike the facade's own close methods it clears no readers or cached CPS
	 * data.
	 */
	static class State implements Runnable {

		private final IntByReference sessionCpsId;
		private final IntByReference sessionVitaleId;
		private final IApiLec jnaApiLec;
		
		State(IApiLec jnaApiLec, IntByReference sessionCpsId, IntByReference sessionVitaleId) {
			this.jnaApiLec = jnaApiLec;
			this.sessionVitaleId=sessionVitaleId;
			this.sessionCpsId=sessionCpsId;
		}

		@Override
		public void run() {
			closeCpsSession();
			closeVitaleSession();
		}
		
		private void closeCpsSession() {
			if (sessionCpsId.getValue()!=0) {
				IntByReference pusCodeErreur =new IntByReference(0);
				jnaApiLec.Lec_FermetureSessionCPS(sessionCpsId.getValue(), pusCodeErreur);
				sessionCpsId.setValue(0);
			}
		}
		
		private void closeVitaleSession() {
			if (sessionVitaleId.getValue()!=0) {
				IntByReference pusCodeErreur =new IntByReference(0);
				jnaApiLec.Lec_FermetureSessionVitale(sessionVitaleId.getValue(), pusCodeErreur);
				sessionVitaleId.setValue(0);
			}
		}
	
	}
	 /**
	  * Remembers the last PIN and passes every other call to the wrapped provider.
	  */
	 public static class WrappedPinProvider implements DialogProvider {
	        private DialogProvider wrapped;
	        private char[] lastPin;
	        public WrappedPinProvider(DialogProvider wrapped) {
	            this.wrapped = wrapped;
	        }

	        @Override
	        public char[] getPin(String message) {
	        	// A NoDialogProvider is never asked; the PIN last set through setPin is returned
	        	// instead, or null when none is set, which controleCPS treats as a missing PIN.
	        	if (!(wrapped instanceof NoDialogProvider)) {
	        		lastPin=wrapped.getPin(message);
	        	}
				return lastPin;
	        }

	        @Override
	        public void showError(String message, CardType cardType) {
	            wrapped.showError(message, cardType);
	        }

			public char[] getLastPin() {
				return lastPin;
			}

			public DialogProvider getWrapped() {
				return wrapped;
			}

			@Override
			public boolean waitUserAction(String message, CardType cardType) {
				return wrapped.waitUserAction(message, cardType);
			}

			@Override
			public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
				return wrapped.selectBeneficiaire(listeBenef);
			}

			@Override
			public void setReaders(List<CardReaderInfo> readers) {
				wrapped.setReaders(readers);
			}
	        
	    }
	
	 /**
	  * Closes the native CPS session when one is open, ignoring the native error code, and drops
	  * cardCps and lecteurCps so the next read chooses the reader and controls the card again.
	  */
	 private void closeCpsSession() {
		 log.debug("closeCpsSession()");
			if (sessionCpsId.getValue()!=0) {
				IntByReference pusCodeErreur =new IntByReference(0);
				jnaApiLec.Lec_FermetureSessionCPS(sessionCpsId.getValue(), pusCodeErreur);
				sessionCpsId.setValue(0);
				cardCps=null;
				lecteurCps=null;
			}
		}
		
		/**
		 * Closes the Vitale session the same way, dropping only lecteurVitale.
		 */
		private void closeVitaleSession() {
			log.debug("closeVitaleSession()");
			if (sessionVitaleId.getValue()!=0) {
				IntByReference pusCodeErreur =new IntByReference(0);
				jnaApiLec.Lec_FermetureSessionVitale(sessionVitaleId.getValue(), pusCodeErreur);
				sessionVitaleId.setValue(0);
				lecteurVitale=null;
			}
		}
		
	/**
	 * Presets the PIN returned by the wrapper when it cannot ask the user; a wrong PIN resets it
	 * to null.
	 */
	public void setPin(char[] pin) {
		dialogProvider.lastPin=pin;
		
	}


	/**
	 * Codes 1 to 99 are errors and throw; codes above 100, e.g. 101, are logged and added to the
	 * acknowledgement as warnings; 0, exactly 100 and negative codes pass silently.
	 */
	void handleCodeRetour(int codeRetour, Acknowledge ack) {
		if (codeRetour>0 && codeRetour <100) {
			throw new VitaleException(CodeErreur.getError(codeRetour));
		}
		if (codeRetour>100) {
			log.warn("warning : "+CodeErreur.getError(codeRetour));
			ack.getCodeWarnings().add(CodeErreur.getError(codeRetour));
		}
	}


}
