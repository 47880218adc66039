package fr.solmedex.vitale.internal.structures;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import fr.solmedex.vitale.model.CardReaderAccessMode;
import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.ReaderType;

/**
 * Classe de type structure C pour récupérer l'état d'un lecteur de carte
 */
@Structure.FieldOrder({ "nom_ressource", "mode_acces", "indiceRM", "isInit", "num_lect", "num_coupleur", "type_carte" })
public class InfosLecteur extends Structure {

	public byte[] nom_ressource = new byte[256];
	public byte mode_acces;
	public byte indiceRM;
	public byte isInit;
	public short num_lect;
	public short num_coupleur;
	public short type_carte;

	public InfosLecteur() {
		super();
	}

	public InfosLecteur(Pointer pointer) {
		super();
		useMemory(pointer, 0);
		read();
	}

	private ReaderType getReaderType() {
		switch (type_carte) {
		case 0:
			return ReaderType.PAS_DE_CARTE;
		case 1:
			return ReaderType.TYPE_VITALE;
		case 2:
			return ReaderType.TYPE_CPS;
		case 3:
			return ReaderType.AUTRE;
		case 4:
			return ReaderType.NON_RENSEIGNE;
		}
		return null;
	}

	private CardReaderAccessMode getAccessMode() {
		switch (mode_acces) {
		case 1:
			return CardReaderAccessMode.Full_PCSC;
		case 2:
			return CardReaderAccessMode.GALSS_PCSC;
		case 3:
			return CardReaderAccessMode.GALSS_TL;
		case 4:
			return CardReaderAccessMode.GALSS_RAC;
		}
		return null;
	}

	public CardReaderInfo toCardReaderInfo() {
		return CardReaderInfo.builder().name(new String(this.nom_ressource).split("\u0000")[0]).readerType(getReaderType()).cardPresent(type_carte != 0)
		    .modeAcces(getAccessMode()).build();
	}
}
