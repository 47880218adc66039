/*
 * Stand-in de la librairie native api_lec, avec ses lecteurs et ses cartes : aucune machine ici
 * n'a de lecteur, de carte Vitale ou CPS, ni la librairie. Il exporte chaque fonction que
 * IJNApiLec déclare, que le projet appelle par JNA comme la vraie librairie.
 *
 * Son état est le dossier du module (celui de api_lec.ini), relu à chaque appel :
 *   api_lec.ini       Mode=, Ressource_Vitale=, Ressource_CPS= (lecteur de chaque carte tant que
 *                     Lec_InitLecteurs ne les a pas nommés)
 *   lecteurs.txt      les lecteurs branchés (4 au plus), nom=carte : vide, vitale, vitale-test,
 *                     cps ou autre
 *   vitale.xml        les données de la carte Vitale
 *   cps.txt           la carte CPS : civilite, nom, pin, type, fin, categorie, application
 *   dictionnaire.txt  les libellés, table;code;periode;libelle
 *   version.txt       facultatif, la version rendue par Lec_InformationsAPI
 *   cps.essais        écrit ici : les codes faux présentés à la carte CPS (bloquée au 3e)
 * Seuls les sessions et les lecteurs nommés par Lec_InitLecteurs sont gardés en mémoire.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* codes de fr.solmedex.vitale.model.CodeErreur */
#define ERR_TIMEOUT 1
#define ERR_CARTE_ABSENTE 2
#define ERR_CARTE_INCORRECTE 3
#define ERR_PINCODE_INACTIF 7
#define ERR_LECTEUR 8
#define ERR_SESSION_OUVERTE 10
#define ERR_SESSION_INCONNUE 11
#define ERR_LOGICIEL 30
#define ERR_INCONNUE 99

#define VERSION "6.2"
#define ETAT_CARTE_DE_TEST 4096
#define CPS_CODE_INACTIF 0x0001
#define ESSAIS_MAX 3
#define NB_LECTEURS_MAX 4
#define NB_SESSIONS_MAX 64
#define TAILLE_CHEMIN 1024

typedef struct {
	char nom_ressource[256];
	char mode_acces;
	char indiceRM;
	char isInit;
	short num_lect;
	short num_coupleur;
	short type_carte;
} InfosLecteur;

typedef struct {
	int id;
	int cps;
	int pinPresente;
	char dossier[TAILLE_CHEMIN];
} Session;

typedef struct {
	char dossier[TAILLE_CHEMIN];
	char vitale[256];
	char cps[256];
} Lecteurs;

static Session sessions[NB_SESSIONS_MAX];
static Lecteurs lecteursNommes[NB_SESSIONS_MAX];
static int dernierId = 0;
static char hnDossier[TAILLE_CHEMIN];
static int hnPinPresente = 0;

static long retour(int *codeErreur, int code) {
	if (codeErreur)
		*codeErreur = code;
	return code;
}

static FILE *fichier(const char *dossier, const char *nom, const char *mode) {
	char chemin[TAILLE_CHEMIN + 64];
	snprintf(chemin, sizeof chemin, "%s%s", dossier, nom);
	return fopen(chemin, mode);
}

/* Valeur de la ligne cle=valeur du fichier ; 0 si elle est trouvée. */
static int valeur(const char *dossier, const char *nom, const char *cle, char *sortie, size_t taille) {
	char ligne[1024];
	size_t lg = strlen(cle);
	int absente = 1;
	FILE *f = fichier(dossier, nom, "r");
	if (!f)
		return 1;
	while (absente && fgets(ligne, sizeof ligne, f)) {
		ligne[strcspn(ligne, "\r\n")] = 0;
		if (strncmp(ligne, cle, lg) == 0 && ligne[lg] == '=') {
			snprintf(sortie, taille, "%s", ligne + lg + 1);
			absente = 0;
		}
	}
	fclose(f);
	return absente;
}

static char *contenu(const char *dossier, const char *nom, long *lg) {
	FILE *f = fichier(dossier, nom, "rb");
	char *texte;
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	*lg = ftell(f);
	rewind(f);
	texte = malloc(*lg + 1);
	*lg = fread(texte, 1, *lg, f);
	texte[*lg] = 0;
	fclose(f);
	return texte;
}

/* Copie les données dans le buffer de l'appelant, dont *lg donne la taille puis la longueur écrite. */
static int ecrire(const char *donnees, size_t n, char *buffer, int *lg) {
	if (!buffer || !lg || n > (size_t) *lg)
		return ERR_LOGICIEL;
	memcpy(buffer, donnees, n);
	*lg = (int) n;
	return 0;
}

static void champCps(const char *dossier, const char *cle, char *sortie, size_t taille) {
	char v[256];
	if (sortie && !valeur(dossier, "cps.txt", cle, v, sizeof v))
		memcpy(sortie, v, strnlen(v, taille));
}

static int essais(const char *dossier, int nombre) {
	FILE *f = fichier(dossier, "cps.essais", nombre < 0 ? "r" : "w");
	int n = 0;
	if (f) {
		if (nombre < 0 && fscanf(f, "%d", &n) != 1)
			n = 0;
		if (nombre >= 0)
			fprintf(f, "%d", n = nombre);
		fclose(f);
	}
	return n;
}

static Lecteurs *lecteursNommesDe(const char *dossier, int creer) {
	int i;
	for (i = 0; i < NB_SESSIONS_MAX; i++)
		if (strcmp(lecteursNommes[i].dossier, dossier) == 0)
			return &lecteursNommes[i];
	for (i = 0; creer && i < NB_SESSIONS_MAX; i++)
		if (!lecteursNommes[i].dossier[0]) {
			snprintf(lecteursNommes[i].dossier, TAILLE_CHEMIN, "%s", dossier);
			return &lecteursNommes[i];
		}
	return NULL;
}

/* Carte du lecteur de la carte Vitale (cps = 0) ou CPS ; ERR_LECTEUR s'il n'est pas branché. */
static int carte(const char *dossier, int cps, char *sortie, size_t taille) {
	char nom[256] = "";
	Lecteurs *l = dossier[0] ? lecteursNommesDe(dossier, 0) : NULL;
	if (l)
		snprintf(nom, sizeof nom, "%s", cps ? l->cps : l->vitale);
	else
		valeur(dossier, "api_lec.ini", cps ? "Ressource_CPS" : "Ressource_Vitale", nom, sizeof nom);
	return valeur(dossier, "lecteurs.txt", nom, sortie, taille) ? ERR_LECTEUR : 0;
}

static int introVitale(const char *dossier, int *etat) {
	char c[32];
	if (carte(dossier, 0, c, sizeof c))
		return ERR_LECTEUR;
	if (!c[0])
		return ERR_TIMEOUT;
	if (strcmp(c, "vitale") && strcmp(c, "vitale-test"))
		return ERR_CARTE_INCORRECTE;
	if (etat)
		*etat = strcmp(c, "vitale-test") ? 0 : ETAT_CARTE_DE_TEST;
	return 0;
}

static int lireVitale(const char *dossier, char *buffer, int *lg, int *etat) {
	long n;
	char *xml;
	int code = introVitale(dossier, etat);
	if (code)
		return code == ERR_TIMEOUT ? ERR_CARTE_ABSENTE : code;
	xml = contenu(dossier, "vitale.xml", &n);
	if (!xml)
		return ERR_LOGICIEL;
	code = ecrire(xml, n, buffer, lg);
	free(xml);
	return code;
}

static int introCps(const char *dossier, int pinPresente, char *civilite, char *nom, int *etat) {
	char c[32];
	if (carte(dossier, 1, c, sizeof c))
		return ERR_LECTEUR;
	if (!c[0])
		return ERR_TIMEOUT;
	if (strcmp(c, "cps"))
		return ERR_CARTE_INCORRECTE;
	champCps(dossier, "civilite", civilite, 2);
	champCps(dossier, "nom", nom, 26);
	if (etat)
		*etat = pinPresente ? 0 : CPS_CODE_INACTIF;
	return 0;
}

static int controleCps(const char *dossier, int *pinPresente, const char *pin, char *finValidite, char *application,
		char *type, char *present, char *categorie) {
	char c[32], bonPin[64];
	int n;
	if (carte(dossier, 1, c, sizeof c))
		return ERR_LECTEUR;
	if (strcmp(c, "cps"))
		return c[0] ? ERR_CARTE_INCORRECTE : ERR_CARTE_ABSENTE;
	n = essais(dossier, -1);
	if (!*pinPresente) {
		if (n >= ESSAIS_MAX || !pin || valeur(dossier, "cps.txt", "pin", bonPin, sizeof bonPin) || strcmp(pin, bonPin)) {
			if (n < ESSAIS_MAX)
				n = essais(dossier, n + 1);
			if (present)
				*present = '0' + n;
			/* au 3e code faux, la carte est bloquée */
			return n >= ESSAIS_MAX ? ERR_CARTE_INCORRECTE : ERR_PINCODE_INACTIF;
		}
		*pinPresente = 1;
	}
	essais(dossier, 0);
	champCps(dossier, "fin", finValidite, 8);
	champCps(dossier, "application", application, 10);
	champCps(dossier, "type", type, 2);
	champCps(dossier, "categorie", categorie, 2);
	if (present)
		*present = '0';
	return 0;
}

static long retrait(const char *dossier, int cps, int *codeErreur) {
	char c[32];
	return retour(codeErreur, carte(dossier, cps, c, sizeof c) || !c[0] ? 0 : ERR_TIMEOUT);
}

static Session *session(int id) {
	int i;
	for (i = 0; id && i < NB_SESSIONS_MAX; i++)
		if (sessions[i].id == id)
			return &sessions[i];
	return NULL;
}

static long ouvrir(const char *dossier, int cps, int *id, int *codeErreur) {
	char mode[32] = "";
	int i, libre = -1;
	valeur(dossier, "api_lec.ini", "Mode", mode, sizeof mode);
	for (i = 0; i < NB_SESSIONS_MAX; i++) {
		if (!sessions[i].id && libre < 0)
			libre = i;
		else if (sessions[i].id && !cps && sessions[i].cps && !strcmp(sessions[i].dossier, dossier) && !strcmp(mode, "FLIP_FLOP"))
			return retour(codeErreur, ERR_SESSION_OUVERTE);
	}
	if (libre < 0)
		return retour(codeErreur, ERR_LOGICIEL);
	sessions[libre].id = *id = ++dernierId;
	sessions[libre].cps = cps;
	sessions[libre].pinPresente = 0;
	snprintf(sessions[libre].dossier, TAILLE_CHEMIN, "%s", dossier);
	return retour(codeErreur, 0);
}

static long fermer(int id, int *codeErreur) {
	Session *s = session(id);
	if (!s)
		return retour(codeErreur, ERR_SESSION_INCONNUE);
	s->id = 0;
	return retour(codeErreur, 0);
}

long Lec_ListeLecteurs(const char *chemin, InfosLecteur *lecteurs, int *nbLecteurs, int *codeErreur) {
	char ligne[1024], *egal;
	FILE *f = fichier(chemin, "lecteurs.txt", "r");
	*nbLecteurs = 0;
	while (f && *nbLecteurs < NB_LECTEURS_MAX && fgets(ligne, sizeof ligne, f)) {
		ligne[strcspn(ligne, "\r\n")] = 0;
		if (!(egal = strchr(ligne, '=')))
			continue;
		*egal++ = 0;
		if (lecteurs) {
			InfosLecteur *l = &lecteurs[*nbLecteurs];
			memset(l, 0, sizeof *l);
			snprintf(l->nom_ressource, sizeof l->nom_ressource, "%.255s", ligne);
			l->mode_acces = 1;
			l->num_lect = *nbLecteurs;
			l->type_carte = !*egal ? 0 : !strncmp(egal, "vitale", 6) ? 1 : !strcmp(egal, "cps") ? 2 : 3;
		}
		(*nbLecteurs)++;
	}
	if (f)
		fclose(f);
	return retour(codeErreur, 0);
}

long Lec_InitLecteurs(const char *chemin, const char *lecteurVitale, const char *lecteurCps, int *codeErreur) {
	char c[32];
	Lecteurs *l;
	if (!lecteurVitale || !lecteurCps || valeur(chemin, "lecteurs.txt", lecteurVitale, c, sizeof c)
			|| valeur(chemin, "lecteurs.txt", lecteurCps, c, sizeof c))
		return retour(codeErreur, ERR_LECTEUR);
	if (!(l = lecteursNommesDe(chemin, 1)))
		return retour(codeErreur, ERR_LOGICIEL);
	snprintf(l->vitale, sizeof l->vitale, "%s", lecteurVitale);
	snprintf(l->cps, sizeof l->cps, "%s", lecteurCps);
	return retour(codeErreur, 0);
}

long Lec_OuvertureSessionVitale(const char *chemin, const char *appli, int *idSession, int *codeErreur) {
	return ouvrir(chemin, 0, idSession, codeErreur);
}

long Lec_OuvertureSessionCPS(const char *chemin, const char *appli, int *idSession, int *codeErreur) {
	return ouvrir(chemin, 1, idSession, codeErreur);
}

long Lec_FermetureSessionVitale(int idSession, int *codeErreur) {
	return fermer(idSession, codeErreur);
}

long Lec_FermetureSessionCPS(int idSession, int *codeErreur) {
	return fermer(idSession, codeErreur);
}

long Lec_IntroductionMstVitale(int idSession, int attente, int *etatCarte, int *codeErreur) {
	Session *s = session(idSession);
	return retour(codeErreur, s ? introVitale(s->dossier, etatCarte) : ERR_SESSION_INCONNUE);
}

long Lec_IntroductionMstCPS(int idSession, int attente, char *civilite, char *nom, int *etatCarte, int *codeErreur) {
	Session *s = session(idSession);
	return retour(codeErreur, s ? introCps(s->dossier, s->pinPresente, civilite, nom, etatCarte) : ERR_SESSION_INCONNUE);
}

long Lec_RetraitMhtVitale(int idSession, int attente, int *codeErreur) {
	Session *s = session(idSession);
	return s ? retrait(s->dossier, 0, codeErreur) : retour(codeErreur, ERR_SESSION_INCONNUE);
}

long Lec_RetraitMhtCPS(int idSession, int attente, int *codeErreur) {
	Session *s = session(idSession);
	return s ? retrait(s->dossier, 1, codeErreur) : retour(codeErreur, ERR_SESSION_INCONNUE);
}

long Lec_LectureVitale(int idSession, int idSessionCps, char *buffer, int *lg, int *codeErreur) {
	Session *s = session(idSession);
	return retour(codeErreur, s ? lireVitale(s->dossier, buffer, lg, NULL) : ERR_SESSION_INCONNUE);
}

long Lec_LectureVitaleDonneesIdentification(int idSession, char *buffer, int *lg, int *codeErreur) {
	return Lec_LectureVitale(idSession, 0, buffer, lg, codeErreur);
}

long Lec_ControleCPS(int idSession, const char *pin, char *finValidite, char *application, char *type, char *present,
		char *categorie, int *codeErreur) {
	Session *s = session(idSession);
	return retour(codeErreur, s ? controleCps(s->dossier, &s->pinPresente, pin, finValidite, application, type, present, categorie)
			: ERR_SESSION_INCONNUE);
}

long Lec_Dictionnaire(const char *chemin, int table, const char *code, const char *periode, char *libelle, int *lg,
		int *codeErreur) {
	char ligne[1024], cle[512];
	int resultat = ERR_INCONNUE;
	size_t n = snprintf(cle, sizeof cle, "%d;%s;%s;", table, code ? code : "", periode ? periode : "");
	FILE *f = fichier(chemin, "dictionnaire.txt", "r");
	while (f && resultat == ERR_INCONNUE && fgets(ligne, sizeof ligne, f)) {
		ligne[strcspn(ligne, "\r\n")] = 0;
		if (strncmp(ligne, cle, n) == 0)
			resultat = ecrire(ligne + n, strlen(ligne + n), libelle, lg);
	}
	if (f)
		fclose(f);
	return retour(codeErreur, resultat);
}

long Lec_InformationsAPI(const char *chemin, int *lg, char *informations, int *codeErreur) {
	char version[32] = VERSION, xml[256];
	long n;
	char *v = contenu(chemin, "version.txt", &n);
	if (v) {
		v[strcspn(v, "\r\n")] = 0;
		snprintf(version, sizeof version, "%s", v);
		free(v);
	}
	n = snprintf(xml, sizeof xml, "<InformationsAPI><apiLecVitale><version>%s</version></apiLecVitale></InformationsAPI>", version);
	return retour(codeErreur, ecrire(xml, n, informations, lg));
}

long Hn_Init(const char *chemin, int *nbLecteurs, int *codeErreur) {
	snprintf(hnDossier, sizeof hnDossier, "%s", chemin ? chemin : "");
	hnPinPresente = 0;
	return Lec_ListeLecteurs(hnDossier, NULL, nbLecteurs, codeErreur);
}

long Hn_Finir(int *codeErreur) {
	memset(sessions, 0, sizeof sessions);
	memset(lecteursNommes, 0, sizeof lecteursNommes);
	hnDossier[0] = 0;
	hnPinPresente = 0;
	return retour(codeErreur, 0);
}

long Hn_LectureVitale(int attente, char *buffer, int *lg, int *etatCarte, int *codeErreur) {
	return retour(codeErreur, lireVitale(hnDossier, buffer, lg, etatCarte));
}

long Hn_LectureVitaleDonneesIdentification(int attente, char *buffer, int *lg, int *etatCarte, int *codeErreur) {
	return Hn_LectureVitale(attente, buffer, lg, etatCarte, codeErreur);
}

long Hn_IntroductionMstCPS(int attente, char *civilite, char *nom, char *present, int *etatCarte, int *codeErreur) {
	int code = introCps(hnDossier, hnPinPresente, civilite, nom, etatCarte);
	if (!code && present)
		*present = '0' + essais(hnDossier, -1);
	return retour(codeErreur, code);
}

long Hn_RetraitMhtCPS(int attente, int *codeErreur) {
	return retrait(hnDossier, 1, codeErreur);
}

long Hn_ControleCPS(const char *pin, char *finValidite, char *type, char *present, char *categorie, int *codeErreur) {
	return retour(codeErreur, controleCps(hnDossier, &hnPinPresente, pin, finValidite, NULL, type, present, categorie));
}

long Hn_TestPresence(int coupleur, char *statut, int *codeErreur) {
	char c[32];
	if (carte(hnDossier, 1, c, sizeof c))
		return retour(codeErreur, ERR_LECTEUR);
	if (statut)
		*statut = c[0] != 0;
	return retour(codeErreur, 0);
}
