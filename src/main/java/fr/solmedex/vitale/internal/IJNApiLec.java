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
     * Raw native signatures mirroring IApiLec; strings and buffers are passed as Pointer and
     * results as NativeLong, which matches the C long width on each platform.
     */
    public NativeLong Hn_Init(Pointer cheminIni, 
            IntByReference nbLecteurs, IntByReference codeRetour);
    
    public NativeLong Hn_Finir(IntByReference codeRetour);
    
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

    /**
     * Every buffer is a native pointer, so the caller must keep its memory allocated for the whole
     * call.
     */
    public NativeLong Hn_ControleCPS(Pointer nomControle, Pointer entree, 
            Pointer sortie, Pointer complement, Pointer donnees, IntByReference codeRetour);
    
    public NativeLong Hn_TestPresence(Integer idLecteur, Pointer message, 
      IntByReference codeRetour);
    
    
    
    public NativeLong Lec_InitLecteurs(Pointer cheminIni, Pointer cheminLib, Pointer cheminCrypto,
            IntByReference codeRetour);

    public NativeLong Lec_OuvertureSessionVitale(Pointer cheminIni, Pointer cheminLib,
            IntByReference idSession, IntByReference codeRetour);

    public NativeLong Lec_FermetureSessionVitale(Integer idSession, IntByReference codeRetour);

    public NativeLong Lec_IntroductionMstVitale(Integer idSession, Integer idLecteur,
            IntByReference tailleSortie, IntByReference codeRetour);

    public NativeLong Lec_RetraitMhtVitale(Integer idSession, Integer idLecteur, IntByReference codeRetour);

    /**
     * Like the IApiLec counterpart, there is no codeRetour here; only the returned value reports
     * failure.
     */
    public NativeLong Lec_LectureVitale(Integer idSession, Integer idLecteur, Pointer buffer,
            IntByReference tailleBuffer, IntByReference tailleDonnees);
    
    public NativeLong Lec_LectureVitaleDonneesIdentification(Integer idSession, Pointer buffer, IntByReference tailleBuffer, IntByReference codeRetour);

    
    public NativeLong Lec_OuvertureSessionCPS(Pointer cheminIni, Pointer cheminLib,
            IntByReference idSession, IntByReference codeRetour);

    public NativeLong Lec_FermetureSessionCPS(Integer idSession, IntByReference codeRetour);


    public NativeLong Lec_IntroductionMstCPS(Integer idSession, Integer idLecteur, Pointer entree, Pointer sortie, IntByReference tailleSortie,
            IntByReference codeRetour);

    public NativeLong Lec_RetraitMhtCPS(Integer idSession, Integer idLecteur, IntByReference codeRetour);

    public NativeLong Lec_ControleCPS(Integer idSession, Pointer nomControle, Pointer entree, Pointer sortie, Pointer complement,
                  Pointer donnees, Pointer resultat, IntByReference codeRetour);
    
    
    public NativeLong Lec_Dictionnaire(Pointer cheminIni, Integer idSession, 
          Pointer table, Pointer code, Pointer libelle, IntByReference tailleLibelle, IntByReference codeRetour);
    
    
    public NativeLong Lec_InformationsAPI(Pointer cheminIni, IntByReference version, 
          Pointer dateDerniereMaj, IntByReference codeRetour);
    
    /**
     * JNA writes the reader entries into the Structure array in place, so the array length bounds
     * how many readers can be returned.
     */
    public NativeLong Lec_ListeLecteurs(Pointer cheminIni, Structure[] retourLecteur, 
          IntByReference nbLecteurs, IntByReference codeRetour);
    
    
    
}
