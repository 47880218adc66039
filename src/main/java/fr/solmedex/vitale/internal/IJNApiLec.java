/*
 * Maps the exported functions of the native api_lec library for JNA, which binds each method to
 * the native symbol of the same name when SystemUtils.declarationInstance loads the library. Two
 * families appear: Hn_ calls addressed by a reader id, and Lec_ calls addressed by a session
 * number that the Lec_Ouverture methods write into pusNoSession. Strings and buffers travel as raw
 * Pointers, every result comes back as a NativeLong, and detailed error codes arrive through the
 * IntByReference out-parameters. IApiLec declares the same operations with Java strings and
 * ByteArray buffers.
 */
package fr.solmedex.vitale.internal;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

/**
 * Interface de définition des méthodes d'accès à la librairie api_lec
 *
 */
interface IJNApiLec extends Library {
    
    /**
     * JNA passes a Pointer as a bare address, so the caller owns the memory behind it and must
     * keep it valid until the call returns.
     */
    public NativeLong Hn_Init(Pointer cheminIni, 
            IntByReference nbLecteurs, IntByReference codeRetour);
    
    /**
     * NativeLong matches the width of C long, 32 bits on Windows and 64 bits on most 64-bit Unix
     * systems.
     */
    public NativeLong Hn_Finir(IntByReference codeRetour);
    
    /**
     * Integer arguments map to a 32-bit C int; tailleBuffer gives the capacity of buffer and
     * tailleDonnees receives the length actually written.
     */
    public NativeLong Hn_LectureVitale(Integer idLecteur, 
            Pointer buffer, IntByReference tailleBuffer, 
            IntByReference tailleDonnees, IntByReference codeRetour);

    public NativeLong Hn_LectureVitaleDonneesIdentification(Integer idLecteur, 
            Pointer buffer, IntByReference tailleBuffer, 
            IntByReference tailleDonnees, IntByReference codeRetour);
    
    
    public NativeLong Hn_IntroductionMstCPS(Integer idLecteur, 
            Pointer entree, Pointer sortie, Pointer complement, 
            IntByReference tailleSortie, IntByReference codeRetour);

    public NativeLong Hn_RetraitMhtCPS(Integer idLecteur, IntByReference codeRetour);

    public NativeLong Hn_ControleCPS(Pointer nomControle, Pointer entree, 
            Pointer sortie, Pointer complement, Pointer donnees, IntByReference codeRetour);
    
    public NativeLong Hn_TestPresence(Integer idLecteur, Pointer message, 
      IntByReference codeRetour);
    
    
    
    public NativeLong Lec_InitLecteurs(Pointer pcChemin, Pointer nomRessourceVitale, Pointer nomRessourceCPS,
            IntByReference pusCodeErreur);

    /**
     * The session number written into pusNoSession is what the later Vitale calls take as
     * usNoSession.
     */
    public NativeLong Lec_OuvertureSessionVitale(Pointer pcChemin, Pointer szNomAppli,
            IntByReference pusNoSession, IntByReference pusCodeErreur);

    public NativeLong Lec_FermetureSessionVitale(Integer usNoSession, IntByReference pusCodeErreur);

    public NativeLong Lec_IntroductionMstVitale(Integer usNoSession, Integer sTempsAttente,
            IntByReference psEtatCarte, IntByReference pusCodeErreur);

    public NativeLong Lec_RetraitMhtVitale(Integer usNoSession, Integer sTempsAttente, IntByReference pusCodeErreur);

    /**
     * Takes both a Vitale session number and a CPS session number.
     */
    public NativeLong Lec_LectureVitale(Integer usNoSession, Integer usNoSessionCPS, Pointer pcDataOut,
            IntByReference puiLgDataOut, IntByReference pusCodeErreur);
    
    public NativeLong Lec_LectureVitaleDonneesIdentification(Integer usNoSession, Pointer pcDataOut, IntByReference puiLgDataOut, IntByReference pusCodeErreur);

    
    public NativeLong Lec_OuvertureSessionCPS(Pointer pcChemin, Pointer szNomAppli,
            IntByReference pusNoSession, IntByReference pusCodeErreur);

    public NativeLong Lec_FermetureSessionCPS(Integer usNoSession, IntByReference pusCodeErreur);


    public NativeLong Lec_IntroductionMstCPS(Integer usNoSession, Integer sTempsAttente, Pointer tcCodeCivilite, Pointer szNomPatronymique, IntByReference psEtatCarte,
            IntByReference pusCodeErreur);

    public NativeLong Lec_RetraitMhtCPS(Integer usNoSession, Integer sTempsAttente, IntByReference pusCodeErreur);

    public NativeLong Lec_ControleCPS(Integer usNoSession, Pointer tcPinCode, Pointer tcDateFinValidite, Pointer szIdentApplication, Pointer tcTypeCarte,
                  Pointer pcPresentPinCode, Pointer tcCategorie, IntByReference pusCodeErreur);
    
    
    public NativeLong Lec_Dictionnaire(Pointer pcChemin, Integer sNoTable, 
          Pointer tcCode, Pointer tcPeriode, Pointer szLibelle, IntByReference psLgLibelle, IntByReference pusCodeErreur);
    
    
    public NativeLong Lec_InformationsAPI(Pointer pcChemin, IntByReference pusLgInformations, 
          Pointer szInformations, IntByReference pusCodeErreur);
    
    /**
     * JNA passes the Structure array as one native block, so its elements must sit in contiguous
     * memory as built by Structure.toArray; their fields are read back after the call.
     */
    public NativeLong Lec_ListeLecteurs(Pointer pcChemin, Structure[] listeLecteurs, 
          IntByReference nb_lecteurs, IntByReference pusCodeErreur);
    
    
    
}
