/*
 * Wraps the native card-reader API behind IApiLec. Most methods are synchronized and follow the
 * same steps: turn the Java arguments into native memory, call the same-named function on the
 * lazily bound IJNApiLec binding, copy any output buffers back into the caller's ByteArray
 * objects, and return the native status narrowed to a short. Strings go in as zero-terminated
 * Windows-1252 copies. Output ByteArrays go in as zeroed blocks of their own size, and a reported
 * or fixed number of bytes is copied back afterwards. Methods that take a directory add a trailing
 * separator and register it as a search path for the library name chosen for the platform.
 */
package fr.solmedex.vitale.internal;

import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import fr.solmedex.vitale.internal.output.ByteArray;
import fr.solmedex.vitale.internal.structures.InfosLecteur;
import fr.solmedex.vitale.model.CodeErreur;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Classe qui expose l'api MGC_api_lec via JNA
 */
class JNApiLec implements IApiLec {
	/**
	 * Static, so every JNApiLec object shares it; it stays null until the first getInstance() call
	 * fills it.
	 */
	public static IJNApiLec INSTANCE = null;

	/**
	 * Binds the native library lazily on first use, so the search paths added by the calls below
	 * must be registered before the first getInstance(). There is no locking of its own; every
	 * caller reaches it from a synchronized method of this instance.
	 */
	private static IJNApiLec getInstance() {

		// The first call builds the binding through SystemUtils.declarationInstance() and later
		// calls reuse the stored object, so directories registered after that no longer change
		// which binary is called.
		if (INSTANCE == null) {
			INSTANCE = SystemUtils.declarationInstance();
		}
		return INSTANCE;
	}

	// Alloue une zone mémoire vide de la taille du tableau, remplie par la librairie native
	private Pointer createPointer(ByteArray tableau) {
		// Only the size of tableau is used; its current bytes are not copied, so the native side
		// starts from an empty block of getSize() bytes.
		Memory memoireAllouee = new Memory(tableau.getSize());
		// JNA Memory is not zeroed when allocated; clearing it makes any byte the library leaves
		// untouched read as 0.
		memoireAllouee.clear();
		return memoireAllouee;
	}

	/**
	 * Encodes chaine as Windows-1252 into a fresh native block with one extra zero byte, giving
	 * the C string the native functions receive. It returns null if encoding fails, and every
	 * caller then returns -1 before the native call.
	 */
	private Pointer convertStringToPointer(String chaine) {
		// The 64 extra bytes are only an initial capacity hint; the stream grows as needed.
		ByteArrayOutputStream tabChaine = new ByteArrayOutputStream(64 + chaine.length());
		try {
			// Windows-1252 gives one byte per character; a character it cannot map is written as
			// the encoder's replacement byte instead of raising an error.
			Writer fw = new OutputStreamWriter(tabChaine, "WINDOWS-1252");
			fw.write(chaine);
			fw.flush();
			// The writer buffers encoded bytes, so the flush must come before toByteArray or the
			// array could be short or empty.
			fw.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		byte valueBytes[] = tabChaine.toByteArray();
		// The extra byte stays 0 after clear() and ends the string; e.g. "/opt/lec/" encodes to 9
		// bytes in a 10-byte block.
		Memory memoireAllouee = new Memory(valueBytes.length + 1);
		memoireAllouee.clear();
		memoireAllouee.write(0, valueBytes, 0, valueBytes.length);
		return memoireAllouee;
	}

	/**
	 * Same encoding as the overload above, but the block is at least longueurAlloue + 1 bytes, so
	 * it has room for longueurAlloue bytes plus the terminator even when the string is shorter.
	 */
	private Pointer convertStringToPointer(String chaine, int longueurAlloue) {
		ByteArrayOutputStream tabChaine = new ByteArrayOutputStream(64 + chaine.length());
		try {
			Writer fw = new OutputStreamWriter(tabChaine, "WINDOWS-1252");
			fw.write(chaine);
			fw.flush();
			fw.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		byte valueBytes[] = tabChaine.toByteArray();
		Memory memoireAllouee;
		// Takes the larger of the encoded length and longueurAlloue: "ABC" with 10 gives an
		// 11-byte block, while a 12-byte string with 10 gives 13 bytes.
		if (valueBytes.length >= longueurAlloue) {
			memoireAllouee = new Memory(valueBytes.length + 1);
		} else {
			memoireAllouee = new Memory(longueurAlloue + 1);
		}

		memoireAllouee.clear();
		memoireAllouee.write(0, valueBytes, 0, valueBytes.length);
		return memoireAllouee;
	}

	@Override
	public synchronized void addSearchPathDLL(String path) {
		// The directory is registered under the library name "mgc", which JNA keeps apart from the
		// api_lec and apileclux names chosen in the methods below.
		NativeLibrary.addSearchPath("mgc", path);
	}

	/**
	 * Initialisation
	 */
	@Override
	public synchronized short Hn_Init(String pcChemin, IntByReference pusMode, IntByReference pusCodeErreur) {

		// A null directory is treated as empty, so the length check and the string conversion
		// below never see null.
		if (pcChemin == null) {
			pcChemin = "";
		}
		// Appends the platform separator when it is missing, e.g. "/opt/lec" becomes "/opt/lec/"
		// on Linux; an empty path stays empty and gets no separator.
		if (pcChemin.length() != 0) {
			char dernierCaractere = pcChemin.charAt(pcChemin.length() - 1);
			if (dernierCaractere != File.separatorChar) {
				pcChemin += File.separator;
			}
		}
		// Picks the library name from the OS and architecture: x86 Linux uses apileclux, other
		// Linux apileclux64, non-x86 Windows api_lec64, and every other case, including x86
		// Windows, api_lec.
		if (SystemUtils.isLinux()) {
			if (SystemUtils.isX86Architecture())
				NativeLibrary.addSearchPath("apileclux", pcChemin);
			else
				NativeLibrary.addSearchPath("apileclux64", pcChemin);
		} else if (SystemUtils.isWindows() && !SystemUtils.isX86Architecture())
			NativeLibrary.addSearchPath("api_lec64", pcChemin);
		else
			NativeLibrary.addSearchPath("api_lec", pcChemin);

		NativeLong ret = new NativeLong(0);
		short erreur = 0;
		try {
			Pointer pChemin = Pointer.NULL;
			if (pcChemin != null) {
				pChemin = convertStringToPointer(pcChemin);
				if (pChemin == null) {
					return -1;
				}
			}
			// If the library is not bound yet, getInstance() binds it here. pusMode and
			// pusCodeErreur are passed by reference so the native function can read or write them.
			ret = getInstance().Hn_Init(pChemin, pusMode, pusCodeErreur);
			// Keeps the low 16 bits, the same result shortValue() gives in the other methods; e.g.
			// a native 65535 becomes -1.
			erreur = (short) ret.longValue();
		} catch (UnsatisfiedLinkError e) {
			// Reached when JNA cannot load or link the library, e.g. when no matching file exists
			// under the registered directory. The error is logged and replaced by the ERR_INIT_LIB
			// code instead of propagating.
			e.printStackTrace();
			System.err.println("Impossible de charger la librairie api_lec)");
			erreur = (short) CodeErreur.ERR_INIT_LIB.getCode();
		}
		return erreur;
	}

	@Override
	public synchronized short Hn_Finir(IntByReference pusCodeErreur) {
		// No try here, so an UnsatisfiedLinkError raised while binding reaches the caller
		// directly.
		NativeLong ret = getInstance().Hn_Finir(pusCodeErreur);

		return ret.shortValue();
	}

	@Override
	public synchronized short Hn_LectureVitale(Integer sTempsAttente, ByteArray pcDataOut, IntByReference puiLgDataOut,
			IntByReference psEtatCarte, IntByReference pusCodeErreur) {
		// JNA's Pointer.NULL is Java null, so the null check after the call tells whether a buffer
		// was allocated.
		Pointer pData = Pointer.NULL;

		if (pcDataOut != null) {
			pData = createPointer(pcDataOut);
		}

		// puiLgDataOut is passed by reference; the value it holds after the call decides how many
		// bytes are copied back.
		NativeLong ret = getInstance().Hn_LectureVitale(sTempsAttente, pData, puiLgDataOut, psEtatCarte, pusCodeErreur);

		// Récupère les données modifiées
		if (pData != null) {
			// The length reported by the library must not exceed pcDataOut's size, since the
			// native block has exactly that many bytes.
			pcDataOut.setBytes(pData, puiLgDataOut.getValue());
		}
		return ret.shortValue();
	}

	@Override
	public synchronized short Hn_LectureVitaleDonneesIdentification(Integer sTempsAttente, ByteArray pcDataOut,
			IntByReference puiLgDataOut, IntByReference psEtatCarte, IntByReference pusCodeErreur) {
		Pointer pData = Pointer.NULL;
		if (pcDataOut != null) {
			pData = createPointer(pcDataOut);
		}

		NativeLong ret = getInstance().Hn_LectureVitaleDonneesIdentification(sTempsAttente, pData, puiLgDataOut,
				psEtatCarte, pusCodeErreur);

		// Récupère les données modifiées
		if (pData != null) {
			// Same copy-back as Hn_LectureVitale, driven by the length the native call wrote into
			// puiLgDataOut.
			pcDataOut.setBytes(pData, puiLgDataOut.getValue());
		}
		return ret.shortValue();
	}

	@Override
	public synchronized short Hn_IntroductionMstCPS(Integer sTempsAttente, ByteArray tcCodeCivilite,
			ByteArray szNomPatronymique, ByteArray pcPresentPinCode, IntByReference psEtatCarte,
			IntByReference pusCodeErreur) {
		// Each optional output gets its own zeroed block; a null ByteArray is passed as a null
		// pointer and skipped when copying back.
		Pointer ptcCodeCivilite = Pointer.NULL;
		if (tcCodeCivilite != null)
			ptcCodeCivilite = createPointer(tcCodeCivilite);

		Pointer pszNomPatronymique = Pointer.NULL;
		if (szNomPatronymique != null)
			pszNomPatronymique = createPointer(szNomPatronymique);

		Pointer ppcPresentPinCode = Pointer.NULL;
		if (pcPresentPinCode != null)
			ppcPresentPinCode = createPointer(pcPresentPinCode);

		// After this call the outputs are copied back with fixed counts whatever the library
		// wrote: 2 bytes into tcCodeCivilite, 27 into szNomPatronymique and 1 into
		// pcPresentPinCode. Each ByteArray given must therefore hold at least that many bytes.
		NativeLong ret = getInstance().Hn_IntroductionMstCPS(sTempsAttente, ptcCodeCivilite, pszNomPatronymique,
				ppcPresentPinCode, psEtatCarte, pusCodeErreur);

		// Récupère les données modifiées
		if (ptcCodeCivilite != null)
			tcCodeCivilite.setBytes(ptcCodeCivilite, 2);
		if (pszNomPatronymique != null)
			szNomPatronymique.setBytes(pszNomPatronymique, 27);
		if (ppcPresentPinCode != null)
			pcPresentPinCode.setBytes(ppcPresentPinCode, 1);
		return ret.shortValue();
	}

	@Override
	public synchronized short Hn_RetraitMhtCPS(Integer sTempsAttente, IntByReference pusCodeErreur) {
		NativeLong ret = getInstance().Hn_RetraitMhtCPS(sTempsAttente, pusCodeErreur);
		return ret.shortValue();
	}

	@Override
	public synchronized short Hn_ControleCPS(String tcPinCode, ByteArray tcDateFinValidite, ByteArray tcTypeCarte,
			ByteArray pcPresentPinCode, ByteArray tcCategorie, IntByReference pusCodeErreur) {
		// The PIN goes in as a zero-terminated Windows-1252 string; an encoding failure returns -1
		// before any output block is allocated or the library is called.
		Pointer ptcPinCode = Pointer.NULL;
		if (tcPinCode != null) {
			ptcPinCode = convertStringToPointer(tcPinCode);
			if (ptcPinCode == null) {
				return -1;
			}
		}
		Pointer ptcDateFinValidite = Pointer.NULL;
		if (tcDateFinValidite != null)
			ptcDateFinValidite = createPointer(tcDateFinValidite);

		Pointer ptcTypeCarte = Pointer.NULL;
		if (tcTypeCarte != null)
			ptcTypeCarte = createPointer(tcTypeCarte);

		Pointer ppcPresentPinCode = Pointer.NULL;
		if (pcPresentPinCode != null)
			ppcPresentPinCode = createPointer(pcPresentPinCode);

		Pointer ptcCategorie = Pointer.NULL;
		if (tcCategorie != null)
			ptcCategorie = createPointer(tcCategorie);

		// Outputs come back with fixed counts: 8 bytes for tcDateFinValidite, 2 for tcTypeCarte, 1
		// for pcPresentPinCode and 2 for tcCategorie.
		NativeLong ret = getInstance().Hn_ControleCPS(ptcPinCode, ptcDateFinValidite, ptcTypeCarte, ppcPresentPinCode,
				ptcCategorie, pusCodeErreur);

		// Récupère les données modifiées
		if (ptcDateFinValidite != null)
			tcDateFinValidite.setBytes(ptcDateFinValidite, 8);
		if (ptcTypeCarte != null)
			tcTypeCarte.setBytes(ptcTypeCarte, 2);
		if (ppcPresentPinCode != null)
			pcPresentPinCode.setBytes(ppcPresentPinCode, 1);
		if (ptcCategorie != null)
			tcCategorie.setBytes(ptcCategorie, 2);
		return ret.shortValue();
	}

	@Override
	public synchronized short Hn_TestPresence(Integer usCoupleur, ByteArray pucStatut, IntByReference pusCodeErreur) {
		Pointer ppucStatut = Pointer.NULL;
		if (pucStatut != null) {
			ppucStatut = createPointer(pucStatut);
		}
		// pucStatut receives exactly 1 byte after the call, so its ByteArray needs at least one.
		NativeLong ret = getInstance().Hn_TestPresence(usCoupleur, ppucStatut, pusCodeErreur);
		if (ppucStatut != null)
			pucStatut.setBytes(ppucStatut, 1);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_InitLecteurs(String pcChemin, String nomRessourceVitale, String nomRessourceCPS,
			IntByReference pusCodeErreur) {
		if (pcChemin == null) {
			pcChemin = "";
		}
		if (pcChemin.length() != 0) {
			char dernierCaractere = pcChemin.charAt(pcChemin.length() - 1);
			if (dernierCaractere != File.separatorChar) {
				pcChemin += File.separator;
			}
		}
		// Same library-name choice as Hn_Init; the directory registered here only matters if no
		// earlier call has bound the library.
		if (SystemUtils.isLinux()) {
			if (SystemUtils.isX86Architecture())
				NativeLibrary.addSearchPath("apileclux", pcChemin);
			else
				NativeLibrary.addSearchPath("apileclux64", pcChemin);
		} else if (SystemUtils.isWindows() && !SystemUtils.isX86Architecture())
			NativeLibrary.addSearchPath("api_lec64", pcChemin);
		else
			NativeLibrary.addSearchPath("api_lec", pcChemin);

		// The three strings are encoded in turn; the first one that fails stops the method with
		// -1, and the native function is not called.
		Pointer pChemin = Pointer.NULL;
		if (pcChemin != null) {
			pChemin = convertStringToPointer(pcChemin);
			if (pChemin == null) {
				return -1;
			}
		}
		Pointer pNomRessourceVitale = Pointer.NULL;
		if (nomRessourceVitale != null) {
			pNomRessourceVitale = convertStringToPointer(nomRessourceVitale);
			if (pNomRessourceVitale == null) {
				return -1;
			}
		}

		Pointer pNomRessourceCPS = Pointer.NULL;
		if (nomRessourceCPS != null) {
			pNomRessourceCPS = convertStringToPointer(nomRessourceCPS);
			if (pNomRessourceCPS == null) {
				return -1;
			}
		}

		// Only the error code is passed by reference; nothing is copied back into the Java
		// strings.
		NativeLong ret = getInstance().Lec_InitLecteurs(pChemin, pNomRessourceVitale, pNomRessourceCPS, pusCodeErreur);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_OuvertureSessionVitale(String pcChemin, String szNomAppli,
			IntByReference pusNoSession, IntByReference pusCodeErreur) {

		if (pcChemin == null) {
			pcChemin = "";
		}
		if (pcChemin.length() != 0) {
			char dernierCaractere = pcChemin.charAt(pcChemin.length() - 1);
			if (dernierCaractere != File.separatorChar) {
				pcChemin += File.separator;
			}
		}
		if (SystemUtils.isLinux()) {
			if (SystemUtils.isX86Architecture())
				NativeLibrary.addSearchPath("apileclux", pcChemin);
			else
				NativeLibrary.addSearchPath("apileclux64", pcChemin);
		} else if (SystemUtils.isWindows() && !SystemUtils.isX86Architecture())
			NativeLibrary.addSearchPath("api_lec64", pcChemin);
		else
			NativeLibrary.addSearchPath("api_lec", pcChemin);

		Pointer pChemin = Pointer.NULL;
		if (pcChemin != null) {
			pChemin = convertStringToPointer(pcChemin);
			if (pChemin == null) {
				return -1;
			}
		}
		Pointer pszNomAppli = Pointer.NULL;
		if (szNomAppli != null) {
			pszNomAppli = convertStringToPointer(szNomAppli);
			if (pszNomAppli == null) {
				return -1;
			}
		}

		// pusNoSession is passed by reference so the native function can write into it; the status
		// is narrowed with shortValue() as elsewhere.
		NativeLong ret = getInstance().Lec_OuvertureSessionVitale(pChemin, pszNomAppli, pusNoSession, pusCodeErreur);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_FermetureSessionVitale(Integer usNoSession, IntByReference pusCodeErreur) {
		NativeLong ret = getInstance().Lec_FermetureSessionVitale(usNoSession, pusCodeErreur);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_IntroductionMstVitale(Integer usNoSession, Integer sTempsAttente,
			IntByReference psEtatCarte, IntByReference pusCodeErreur) {
		NativeLong ret = getInstance().Lec_IntroductionMstVitale(usNoSession, sTempsAttente, psEtatCarte, pusCodeErreur);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_RetraitMhtVitale(Integer usNoSession, Integer sTempsAttente,
			IntByReference pusCodeErreur) {
		NativeLong ret = getInstance().Lec_RetraitMhtVitale(usNoSession, sTempsAttente, pusCodeErreur);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_LectureVitale(Integer usNoSession, Integer usNoSessionCPS, ByteArray pcDataOut,
			IntByReference puiLgDataOut, IntByReference pusCodeErreur) {
		Pointer pData = Pointer.NULL;

		if (pcDataOut != null) {
			pData = createPointer(pcDataOut);
		}

		// Both session numbers are passed through unchanged; the copy-back below follows
		// puiLgDataOut as in Hn_LectureVitale.
		NativeLong ret = getInstance().Lec_LectureVitale(usNoSession, usNoSessionCPS, pData, puiLgDataOut,
				pusCodeErreur);

		// Récupère les données modifiées
		if (pData != null) {
			pcDataOut.setBytes(pData, puiLgDataOut.getValue());
		}
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_LectureVitaleDonneesIdentification(Integer usNoSession, ByteArray pcDataOut,
			IntByReference puiLgDataOut, IntByReference pusCodeErreur) {
		Pointer pData = Pointer.NULL;
		if (pcDataOut != null) {
			pData = createPointer(pcDataOut);
		}

		NativeLong ret = getInstance().Lec_LectureVitaleDonneesIdentification(usNoSession, pData, puiLgDataOut,
				pusCodeErreur);

		// Récupère les données modifiées
		if (pData != null) {
			// Copies back the number of bytes the library reported, so pcDataOut must be at least
			// that large.
			pcDataOut.setBytes(pData, puiLgDataOut.getValue());
		}
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_OuvertureSessionCPS(String pcChemin, String szNomAppli, IntByReference pusNoSession,
			IntByReference pusCodeErreur) {
		if (pcChemin == null) {
			pcChemin = "";
		}
		if (pcChemin.length() != 0) {
			char dernierCaractere = pcChemin.charAt(pcChemin.length() - 1);
			if (dernierCaractere != File.separatorChar) {
				pcChemin += File.separator;
			}
		}
		if (SystemUtils.isLinux()) {
			if (SystemUtils.isX86Architecture())
				NativeLibrary.addSearchPath("apileclux", pcChemin);
			else
				NativeLibrary.addSearchPath("apileclux64", pcChemin);
		} else if (SystemUtils.isWindows() && !SystemUtils.isX86Architecture())
			NativeLibrary.addSearchPath("api_lec64", pcChemin);
		else
			NativeLibrary.addSearchPath("api_lec", pcChemin);

		Pointer pChemin = Pointer.NULL;
		if (pcChemin != null) {
			pChemin = convertStringToPointer(pcChemin);
			if (pChemin == null) {
				return -1;
			}
		}
		Pointer pszNomAppli = Pointer.NULL;
		if (szNomAppli != null) {
			pszNomAppli = convertStringToPointer(szNomAppli);
			if (pszNomAppli == null) {
				return -1;
			}
		}

		// Same path handling and string encoding as Lec_OuvertureSessionVitale, with pusNoSession
		// passed by reference.
		NativeLong ret = getInstance().Lec_OuvertureSessionCPS(pChemin, pszNomAppli, pusNoSession, pusCodeErreur);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_FermetureSessionCPS(Integer usNoSession, IntByReference pusCodeErreur) {
		NativeLong ret = getInstance().Lec_FermetureSessionCPS(usNoSession, pusCodeErreur);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_IntroductionMstCPS(Integer usNoSession, Integer sTempsAttente,
			ByteArray tcCodeCivilite, ByteArray szNomPatronymique, IntByReference psEtatCarte,
			IntByReference pusCodeErreur) {
		Pointer ptcCodeCivilite = Pointer.NULL;
		if (tcCodeCivilite != null)
			ptcCodeCivilite = createPointer(tcCodeCivilite);

		Pointer pszNomPatronymique = Pointer.NULL;
		if (szNomPatronymique != null)
			pszNomPatronymique = createPointer(szNomPatronymique);

		// Same as Hn_IntroductionMstCPS without the PIN output: afterwards 2 bytes go back into
		// tcCodeCivilite and 27 into szNomPatronymique.
		NativeLong ret = getInstance().Lec_IntroductionMstCPS(usNoSession, sTempsAttente, ptcCodeCivilite,
				pszNomPatronymique, psEtatCarte, pusCodeErreur);

		// Récupère les données modifiées
		if (ptcCodeCivilite != null)
			tcCodeCivilite.setBytes(ptcCodeCivilite, 2);
		if (pszNomPatronymique != null)
			szNomPatronymique.setBytes(pszNomPatronymique, 27);

		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_RetraitMhtCPS(Integer usNoSession, Integer sTempsAttente,
			IntByReference pusCodeErreur) {
		NativeLong ret = getInstance().Lec_RetraitMhtCPS(usNoSession, sTempsAttente, pusCodeErreur);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_ControleCPS(Integer usNoSession, String tcPinCode, ByteArray tcDateFinValidite,
			ByteArray szIdentApplication, ByteArray tcTypeCarte, ByteArray pcPresentPinCode, ByteArray tcCategorie,
			IntByReference pusCodeErreur) {
		Pointer ptcPinCode = Pointer.NULL;
		if (tcPinCode != null) {
			ptcPinCode = convertStringToPointer(tcPinCode);
			if (ptcPinCode == null) {
				return -1;
			}
		}
		Pointer ptcDateFinValidite = Pointer.NULL;
		if (tcDateFinValidite != null)
			ptcDateFinValidite = createPointer(tcDateFinValidite);

		Pointer pszIdentApplication = Pointer.NULL;
		if (szIdentApplication != null)
			pszIdentApplication = createPointer(szIdentApplication);

		Pointer ptcTypeCarte = Pointer.NULL;
		if (tcTypeCarte != null)
			ptcTypeCarte = createPointer(tcTypeCarte);

		Pointer ppcPresentPinCode = Pointer.NULL;
		if (pcPresentPinCode != null)
			ppcPresentPinCode = createPointer(pcPresentPinCode);

		Pointer ptcCategorie = Pointer.NULL;
		if (tcCategorie != null)
			ptcCategorie = createPointer(tcCategorie);

		// Adds szIdentApplication, which is copied back as 10 bytes; the other fixed counts match
		// Hn_ControleCPS.
		NativeLong ret = getInstance().Lec_ControleCPS(usNoSession, ptcPinCode, ptcDateFinValidite,
				pszIdentApplication, ptcTypeCarte, ppcPresentPinCode, ptcCategorie, pusCodeErreur);

		// Récupère les données modifiées
		if (ptcDateFinValidite != null)
			tcDateFinValidite.setBytes(ptcDateFinValidite, 8);
		if (pszIdentApplication != null)
			szIdentApplication.setBytes(pszIdentApplication, 10);
		if (ptcTypeCarte != null)
			tcTypeCarte.setBytes(ptcTypeCarte, 2);
		if (ppcPresentPinCode != null)
			pcPresentPinCode.setBytes(ppcPresentPinCode, 1);
		if (ptcCategorie != null)
			tcCategorie.setBytes(ptcCategorie, 2);
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_Dictionnaire(String pcChemin, Integer sNoTable, String tcCode, String tcPeriode,
			ByteArray szLibelle, IntByReference psLgLibelle, IntByReference pusCodeErreur) {
		if (pcChemin == null) {
			pcChemin = "";
		}
		if (pcChemin.length() != 0) {
			char dernierCaractere = pcChemin.charAt(pcChemin.length() - 1);
			if (dernierCaractere != File.separatorChar) {
				pcChemin += File.separator;
			}
		}
		if (SystemUtils.isLinux()) {
			if (SystemUtils.isX86Architecture())
				NativeLibrary.addSearchPath("apileclux", pcChemin);
			else
				NativeLibrary.addSearchPath("apileclux64", pcChemin);
		} else if (SystemUtils.isWindows() && !SystemUtils.isX86Architecture())
			NativeLibrary.addSearchPath("api_lec64", pcChemin);
		else
			NativeLibrary.addSearchPath("api_lec", pcChemin);

		Pointer pChemin = Pointer.NULL;
		if (pcChemin != null) {
			pChemin = convertStringToPointer(pcChemin);
			if (pChemin == null) {
				return -1;
			}
		}
		// tcCode and tcPeriode are optional inputs: null becomes a null pointer, while an encoding
		// failure ends the call with -1.
		Pointer ptcCode = Pointer.NULL;
		if (tcCode != null) {
			ptcCode = convertStringToPointer(tcCode);

			if (ptcCode == null) {
				return -1;
			}
		}

		Pointer ptcPeriode = Pointer.NULL;
		if (tcPeriode != null) {
			ptcPeriode = convertStringToPointer(tcPeriode);

			if (ptcPeriode == null) {
				return -1;
			}
		}

		Pointer pszLibelle = Pointer.NULL;
		if (szLibelle != null)
			pszLibelle = createPointer(szLibelle);

		// How much of szLibelle is copied back depends on the value in psLgLibelle after the call,
		// so szLibelle must be at least that size.
		NativeLong ret = getInstance().Lec_Dictionnaire(pChemin, sNoTable, ptcCode, ptcPeriode, pszLibelle,
				psLgLibelle, pusCodeErreur);

		// Récupère les données modifiées
		if (pszLibelle != null)
			szLibelle.setBytes(pszLibelle, psLgLibelle.getValue());

		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_InformationsAPI(String pcChemin, IntByReference pusLgInformations,
			ByteArray szInformations, IntByReference pusCodeErreur) {
		if (pcChemin == null) {
			pcChemin = "";
		}
		if (pcChemin.length() != 0) {
			char dernierCaractere = pcChemin.charAt(pcChemin.length() - 1);
			if (dernierCaractere != File.separatorChar) {
				pcChemin += File.separator;
			}
		}
		if (SystemUtils.isLinux()) {
			if (SystemUtils.isX86Architecture())
				NativeLibrary.addSearchPath("apileclux", pcChemin);
			else
				NativeLibrary.addSearchPath("apileclux64", pcChemin);
		} else if (SystemUtils.isWindows() && !SystemUtils.isX86Architecture())
			NativeLibrary.addSearchPath("api_lec64", pcChemin);
		else
			NativeLibrary.addSearchPath("api_lec", pcChemin);

		Pointer pChemin = Pointer.NULL;
		if (pcChemin != null) {
			pChemin = convertStringToPointer(pcChemin);
			if (pChemin == null) {
				return -1;
			}
		}

		Pointer pszInformations = Pointer.NULL;
		if (szInformations != null)
			pszInformations = createPointer(szInformations);

		// The length reference comes before the buffer here, unlike the other reads; its value
		// after the call sets how many bytes of szInformations are copied back.
		NativeLong ret = getInstance().Lec_InformationsAPI(pChemin, pusLgInformations, pszInformations, pusCodeErreur);
		if (pszInformations != null)
			szInformations.setBytes(pszInformations, pusLgInformations.getValue());
		return ret.shortValue();
	}

	@Override
	public synchronized short Lec_ListeLecteurs(String pcChemin, InfosLecteur[] listeLecteurs,
			IntByReference nb_lecteurs, IntByReference pusCodeErreur) {

		// ret starts at 0, but both branches below overwrite it before it is returned.
		NativeLong ret = new NativeLong(0);

		if (pcChemin == null) {
			pcChemin = "";
		}
		if (pcChemin.length() != 0) {
			char dernierCaractere = pcChemin.charAt(pcChemin.length() - 1);
			if (dernierCaractere != File.separatorChar) {
				pcChemin += File.separator;
			}
		}
		if (SystemUtils.isLinux()) {
			if (SystemUtils.isX86Architecture())
				NativeLibrary.addSearchPath("apileclux", pcChemin);
			else
				NativeLibrary.addSearchPath("apileclux64", pcChemin);
		} else if (SystemUtils.isWindows() && !SystemUtils.isX86Architecture())
			NativeLibrary.addSearchPath("api_lec64", pcChemin);
		else
			NativeLibrary.addSearchPath("api_lec", pcChemin);

		Pointer pChemin = Pointer.NULL;
		if (pcChemin != null) {
			pChemin = convertStringToPointer(pcChemin);
			if (pChemin == null) {
				return -1;
			}
		}

		// A null listeLecteurs reaches the native side as a null pointer; otherwise JNA marshals
		// the InfosLecteur array, and nb_lecteurs is passed by reference.
		if (listeLecteurs == null) {
			ret = getInstance().Lec_ListeLecteurs(pChemin, null, nb_lecteurs, pusCodeErreur);

		} else {
			ret = getInstance().Lec_ListeLecteurs(pChemin, listeLecteurs, nb_lecteurs, pusCodeErreur);
		}

		return ret.shortValue();
	}
}
