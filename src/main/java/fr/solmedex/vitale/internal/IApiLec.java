package fr.solmedex.vitale.internal;

import com.sun.jna.ptr.IntByReference;

import fr.solmedex.vitale.internal.output.ByteArray;
import fr.solmedex.vitale.internal.structures.InfosLecteur;

/**
 * Interface de définition du service d'accès à la librairie api_lec
 * 
 */
public interface IApiLec {

    /** longueur maximale d'un ordre. */
    public static final Integer LG_ORDRE_MAX = 270;
    
    
    /**
     * Adds a directory to the places searched for the native library before it is loaded.
     */
    public void addSearchPathDLL(String cheminDll);
    /**
     * Fonction permettant d'initialiser le lecteur de carte ainsi que les différentes librairies PC/SC associées.
     * 
     * @param cheminIni
     *            Chemin d'accès au fichier de configuration <code>api_lec.ini</code>
     * @param nbLecteurs
     *            nombre de lecteurs déclarés dans le fichier de configuration
     * @param codeRetour
     *            code retour : cf {@link CodeErreur}
     * @return 0 si succès sinon -1
     */
    public short Hn_Init(String cheminIni, IntByReference nbLecteurs, IntByReference codeRetour);

    /**
     * Fonction permettant de libérer le lecteur de carte et les différentes librairies PC/SC associées.
     * 
     * @param codeRetour
     *            code retour : cf {@link CodeErreur}
     * @return 0 si succès sinon -1
     */
    public short Hn_Finir(IntByReference codeRetour);

    /**
     * Récupération des données d’identification du porteur présent sur la CPS ou dans le lecteur PCSC.
     * 
     * @param idLecteur
     *            id du lecteur de carte
     * @param buffer
     *            la zone contenant la description complète du porteur
     * @param tailleBuffer
     *            taille du buffer à valoriser
     * @param tailleDonnees
     *            taille de la donnée retournée
     * @param codeRetour
     *            code retour (cf {@link CodeErreur})
     * @return 0 si succès sinon -1
     */
    public short Hn_LectureVitale(Integer idLecteur, ByteArray buffer, IntByReference tailleBuffer,
            IntByReference tailleDonnees, IntByReference codeRetour);

    /**
     * Récupération des données d’identification du porteur présent sur la CPS ou dans le lecteur PCSC.
     * 
     * @param idLecteur
     *            id du lecteur
     * @param buffer
     *            la zone contenant la description complète du porteur
     * @param tailleBuffer
     *            taille du buffer à valoriser
     * @param tailleDonnees
     *            taille de la donnée retournée
     * @param codeRetour
     *            code retour
     * @return 0 si succès sinon -1
     */
    public short Hn_LectureVitaleDonneesIdentification(Integer idLecteur, ByteArray buffer,
            IntByReference tailleBuffer, IntByReference tailleDonnees, IntByReference codeRetour);
    
    /**
     * Initializes the CPS card in the given reader; tailleSortie receives the size of the data
     * written to sortie.
     */
    public short Hn_IntroductionMstCPS(Integer idLecteur, ByteArray entree, 
        ByteArray sortie, ByteArray complement, 
        IntByReference tailleSortie, IntByReference codeRetour);

    /**
     * Counterpart of Hn_IntroductionMstCPS for the same reader id.
     */
    public short Hn_RetraitMhtCPS(Integer idLecteur, IntByReference codeRetour);
    
    public short Hn_ControleCPS(String nomControle, ByteArray entree, 
        ByteArray sortie, ByteArray complement, 
        ByteArray donnees, IntByReference codeRetour);

    /**
     * Interrogation du lecteur pour connaître l'état de l'équipement : lecteur présent ou non, Carte CPS insérée ou non
     * 
     * @param idLecteur
     *            id du lecteur de carte
     * @param message
     *            le message d'erreur
     * @param codeRetour
     *            code retour
     * @return 0 si succès sinon -1
     */
    public short Hn_TestPresence(Integer idLecteur, ByteArray message, IntByReference codeRetour);


    /**
     * Initializes the readers from the ini path and the resource names of the Vitale and CPS
     * readers; the return value follows the 0 or -1 convention of the other calls.
     */
    public short Lec_InitLecteurs(String pcChemin, String nomRessourceVitale, String nomRessourceCPS, IntByReference pusCodeErreur);

    /**
     * pusNoSession is filled with the session id that the other Lec_ Vitale calls take and
     * Lec_FermetureSessionVitale releases.
     */
    public short Lec_OuvertureSessionVitale(String pcChemin, String szNomAppli,
            IntByReference pusNoSession, IntByReference pusCodeErreur);

    public short Lec_FermetureSessionVitale(Integer usNoSession, IntByReference pusCodeErreur);

    public short Lec_IntroductionMstVitale(Integer usNoSession, Integer sTempsAttente, IntByReference psEtatCarte,
            IntByReference pusCodeErreur);

    public short Lec_RetraitMhtVitale(Integer usNoSession, Integer sTempsAttente, IntByReference pusCodeErreur);

    public short Lec_LectureVitale(Integer usNoSession, Integer usNoSessionCPS, ByteArray pcDataOut,
            IntByReference puiLgDataOut, IntByReference pusCodeErreur);
    
    public short Lec_LectureVitaleDonneesIdentification(Integer usNoSession, ByteArray pcDataOut, IntByReference puiLgDataOut, IntByReference pusCodeErreur);

    
    //CPS
    public short Lec_OuvertureSessionCPS(String pcChemin, String szNomAppli,
            IntByReference pusNoSession, IntByReference pusCodeErreur);

    public short Lec_FermetureSessionCPS(Integer usNoSession, IntByReference pusCodeErreur);

    public short Lec_IntroductionMstCPS(Integer usNoSession, Integer sTempsAttente, ByteArray tcCodeCivilite, ByteArray szNomPatronymique, IntByReference psEtatCarte,
            IntByReference pusCodeErreur);

    public short Lec_RetraitMhtCPS(Integer usNoSession, Integer sTempsAttente, IntByReference pusCodeErreur);

    public short Lec_ControleCPS(Integer usNoSession, String tcPinCode, ByteArray tcDateFinValidite, ByteArray szIdentApplication, ByteArray tcTypeCarte, ByteArray pcPresentPinCode,
            ByteArray tcCategorie, IntByReference pusCodeErreur);
    
    public short Lec_Dictionnaire(String pcChemin, Integer sNoTable, String tcCode, 
      String tcPeriode, ByteArray szLibelle, IntByReference psLgLibelle, IntByReference pusCodeErreur);
    
    
    public short Lec_InformationsAPI(String pcChemin, IntByReference pusLgInformations, 
      ByteArray szInformations, IntByReference pusCodeErreur);
    
    /**
     * listeLecteurs must be allocated by the caller; nb_lecteurs receives how many entries were
     * filled.
     */
    public short Lec_ListeLecteurs(String pcChemin, InfosLecteur[] listeLecteurs, 
      IntByReference nb_lecteurs, IntByReference pusCodeErreur);

    
}
