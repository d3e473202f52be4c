/*
 * Builds the menu-side data files and hands each finished byte array to DataMaker.save, which
 * writes it into the directory DataMaker.main sets before it calls make. Every binary file is
 * assembled in memory with a DataOutputStream over a ByteArrayOutputStream, so shorts and ints
 * come out big-endian and strings come out as a two-byte length followed by modified UTF-8. make
 * writes the palettes, recolour sets, strings, screens, PNGs and MIDI files itself, and calls font
 * and texts, which write /g, /99 and /m. All content comes from the static tables PALETTE, GLYPHS,
 * TEXTS, BLOCKS and SCREENS, which nothing here modifies. The font sheet is built with
 * DataMaker.imageRecord and DataMaker.imageFile, so it shares their record layout.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the start, menu, text, font and music files: palettes /e, recolour sets /f, font /g and
 * /99, strings /l, texts /m, screens /i, the splash and menu PNGs and the three MIDI files.
 */
final class MenuData {
  /**
   * Every palette chunk holds these 16 colours, so any index below 16 is valid under any chunk:
   * 0 transparent (tRNS), 1 black, 2 white, 3 dark grey, 4 light grey, 5 red, 6 orange, 7 yellow,
   * 8 green, 9 dark green, 10 blue, 11 light blue, 12 brown, 13 sand, 14 olive, 15 navy.
   */
  static final int[] PALETTE={0xff00ff,0x000000,0xffffff,0x585858,0xb0b0b0,0xd02020,0xf08818,
    0xf8e030,0x38a030,0x186020,0x2048c8,0x78b0f0,0x805028,0xd8c080,0x808040,0x102058};
  /**
   * Number of palette chunks written to /e. All of them are byte-for-byte the same, and the font
   * sheet names chunk 7, which lies inside 0..9.
   */
  private static final int CHUNKS=10;
  /**
   * Rows in every glyph and in every row of the font sheet. It is also written as each glyph's
   * height and baseline, so each GLYPHS entry needs exactly this many rows.
   */
  private static final int LINE_HEIGHT=7;
  /**
   * Width given to the space entry that font appends after the drawn glyphs; the space has no
   * pixels on the sheet.
   */
  private static final int SPACE_WIDTH=2;

  /**
   * Font glyphs, 7 rows each, '#' drawn in palette index 1. Digits come first and A..Z follow in
   * order, since the game puts '0'..'9' in slots 0..9 and steps through A..Z by glyph index.
   */
  private static final String[] GLYPHS={
    "0 .###. #...# #..## #.#.# ##..# #...# .###.","1 .#. ##. .#. .#. .#. .#. ###",
    "2 .###. #...# ....# ...#. ..#.. .#... #####","3 ##### ...#. ..#.. ...#. ....# #...# .###.",
    "4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.","5 ##### #.... ####. ....# ....# #...# .###.",
    "6 ..##. .#... #.... ####. #...# #...# .###.","7 ##### ....# ...#. ..#.. .#... .#... .#...",
    "8 .###. #...# #...# .###. #...# #...# .###.","9 .###. #...# #...# .#### ....# ...#. .##..",
    "A .###. #...# #...# ##### #...# #...# #...#","B ####. #...# #...# ####. #...# #...# ####.",
    "C .###. #...# #.... #.... #.... #...# .###.","D ####. #...# #...# #...# #...# #...# ####.",
    "E ##### #.... #.... ####. #.... #.... #####","F ##### #.... #.... ####. #.... #.... #....",
    "G .###. #...# #.... #.### #...# #...# .####","H #...# #...# #...# ##### #...# #...# #...#",
    "I ### .#. .#. .#. .#. .#. ###","J ..### ...#. ...#. ...#. ...#. #..#. .##..",
    "K #...# #..#. #.#.. ##... #.#.. #..#. #...#","L #.... #.... #.... #.... #.... #.... #####",
    "M #...# ##.## #.#.# #.#.# #...# #...# #...#","N #...# #...# ##..# #.#.# #..## #...# #...#",
    "O .###. #...# #...# #...# #...# #...# .###.","P ####. #...# #...# ####. #.... #.... #....",
    "Q .###. #...# #...# #...# #.#.# #..#. .##.#","R ####. #...# #...# ####. #.#.. #..#. #...#",
    "S .#### #.... #.... .###. ....# ....# ####.","T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    "U #...# #...# #...# #...# #...# #...# .###.","V #...# #...# #...# #...# #...# .#.#. ..#..",
    "W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.","X #...# #...# .#.#. ..#.. .#.#. #...# #...#",
    "Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..","Z ##### ....# ...#. ..#.. .#... #.... #####",
    ". . . . . . . #",", .. .. .. .. .. .# #.","; .. .. .# .. .. .# #.",": . . # . . # .",
    "? ##. ..# ..# .#. .#. ... .#.","! # # # # # . #","' # # . . . . .",
    "- ... ... ... ### ... ... ...","_ ..... ..... ..... ..... ..... ..... #####",
    "[ ## #. #. #. #. #. ##","] ## .# .# .# .# .# ##","* ..... #.#.# .###. ##### .###. #.#.# ....."
  };

  /** The manifest's MIDlet-Vendor in the font's letters; the credits name it in every name slot. */
  private static final String VENDOR="AIR COMBAT TEAM";

  /**
   * Texts by id: {id, English, French, German, Italian, Spanish}, or {id, text} for a text that is
   * the same on every page. Words are single-space separated, uppercase, without diacritics, and
   * at least two characters long.
   */
  static final String[][] TEXTS={
    {"0","CAMPAIGN","CAMPAGNE","KAMPAGNE","CAMPAGNA","CAMPANA"},
    {"1","LOADING","CHARGEMENT","LADEN","CARICAMENTO","CARGANDO"},
    {"2","SOUND","SON","TON","SUONO","SONIDO"},
    {"3","ON","ACTIVE","AN","ATTIVO","ACTIVADO"},
    {"4","OFF","COUPE","AUS","SPENTO","DESACTIVADO"},
    {"5","LANGUAGE","LANGUE","SPRACHE","LINGUA","IDIOMA"},
    {"6","NEW QUICK GAME LEVEL UNLOCKED.","NOUVEAU NIVEAU DEBLOQUE EN PARTIE RAPIDE.",
      "NEUES LEVEL IM SCHNELLEN SPIEL VERFUEGBAR.","NUOVO LIVELLO SBLOCCATO NELLA PARTITA RAPIDA.",
      "NUEVO NIVEL DESBLOQUEADO EN PARTIDA RAPIDA."},
    {"7","VARIANT 02 IS NOW AVAILABLE IN QUICK GAME.","LA VARIANTE 02 EST DISPONIBLE EN PARTIE RAPIDE.",
      "VARIANTE 02 IST JETZT IM SCHNELLEN SPIEL VERFUEGBAR.",
      "VARIANTE 02 ORA DISPONIBILE NELLA PARTITA RAPIDA.",
      "VARIANTE 02 YA DISPONIBLE EN PARTIDA RAPIDA."},
    {"8","VARIANT 03 IS NOW AVAILABLE IN QUICK GAME.","LA VARIANTE 03 EST DISPONIBLE EN PARTIE RAPIDE.",
      "VARIANTE 03 IST JETZT IM SCHNELLEN SPIEL VERFUEGBAR.",
      "VARIANTE 03 ORA DISPONIBILE NELLA PARTITA RAPIDA.",
      "VARIANTE 03 YA DISPONIBLE EN PARTIDA RAPIDA."},
    {"9","ANOTHER TARGET IS NOW AVAILABLE IN QUICK GAME.",
      "UNE NOUVELLE CIBLE EST DISPONIBLE EN PARTIE RAPIDE.",
      "EIN NEUES ZIEL IST JETZT IM SCHNELLEN SPIEL VERFUEGBAR.",
      "NUOVO BERSAGLIO ORA DISPONIBILE NELLA PARTITA RAPIDA.",
      "NUEVO BLANCO YA DISPONIBLE EN PARTIDA RAPIDA."},
    {"10","ENGLISH"},{"11","FRANCAIS"},{"12","DEUTSCH"},
    {"13","DESTROY SIX ENEMY TARGETS, THEN RETURN TO BASE.",
      "DETRUISEZ SIX CIBLES ENNEMIES, PUIS REGAGNEZ LA BASE.",
      "ZERSTOERE SECHS FEINDLICHE ZIELE, DANN ZURUECK ZUR BASIS.",
      "DISTRUGGI SEI BERSAGLI NEMICI, POI TORNA ALLA BASE.",
      "DESTRUYE SEIS OBJETIVOS ENEMIGOS, LUEGO VUELVE AL AERODROMO."},
    {"14","DESTROY FIVE ENEMY UNITS, THEN RETURN TO BASE.",
      "DETRUISEZ CINQ UNITES ENNEMIES, PUIS REGAGNEZ LA BASE.",
      "ZERSTOERE FUENF FEINDLICHE EINHEITEN, DANN ZURUECK ZUR BASIS.",
      "DISTRUGGI CINQUE UNITA NEMICHE, POI TORNA ALLA BASE.",
      "DESTRUYE CINCO UNIDADES ENEMIGAS, LUEGO VUELVE AL AERODROMO."},
    {"15","DESTROY THE MAIN ENEMY TARGET, THEN RETURN TO BASE.",
      "DETRUISEZ LA CIBLE PRINCIPALE, PUIS REGAGNEZ LA BASE.",
      "ZERSTOERE DAS HAUPTZIEL DES FEINDES, DANN ZURUECK ZUR BASIS.",
      "DISTRUGGI IL BERSAGLIO PRINCIPALE, POI TORNA ALLA BASE.",
      "DESTRUYE EL OBJETIVO PRINCIPAL, LUEGO VUELVE AL AERODROMO."},
    {"16","ESCORT OUR CONVOY OUT OF THE AREA, THEN RETURN TO BASE. IF FOUR OF ITS UNITS ARE LOST, THE"
      +" MISSION FAILS.",
      "ESCORTEZ NOTRE CONVOI HORS DE LA ZONE, PUIS REGAGNEZ LA BASE. SI QUATRE DE SES UNITES SONT"
      +" PERDUES, LA MISSION ECHOUE.",
      "GELEITE UNSEREN KONVOI AUS DEM GEBIET, DANN ZURUECK ZUR BASIS. GEHEN VIER SEINER EINHEITEN"
      +" VERLOREN, SCHEITERT DIE MISSION.",
      "SCORTA IL NOSTRO CONVOGLIO FUORI DALLA ZONA, POI TORNA ALLA BASE. SE PERDI QUATTRO SUE UNITA,"
      +" LA MISSIONE FALLISCE.",
      "ESCOLTA NUESTRO CONVOY FUERA DE LA ZONA, LUEGO VUELVE AL AERODROMO. SI SE PIERDEN CUATRO DE"
      +" SUS UNIDADES, LA MISION FRACASA."},
    {"17","HOLD OUT UNTIL THE CLOCK RUNS OUT, THEN RETURN TO BASE. DO NOT LOSE FOUR OF OUR UNITS.",
      "TENEZ BON JUSQU'A LA FIN DU CHRONO, PUIS REGAGNEZ LA BASE. NE PERDEZ PAS QUATRE DE NOS UNITES.",
      "HALTE DURCH, BIS DIE ZEIT ABGELAUFEN IST, DANN ZURUECK ZUR BASIS. VERLIERE NICHT VIER UNSERER"
      +" EINHEITEN.",
      "RESISTI FINCHE IL TEMPO NON SCADE, POI TORNA ALLA BASE. NON PERDERE QUATTRO NOSTRE UNITA.",
      "RESISTE HASTA QUE SE ACABE EL TIEMPO, LUEGO VUELVE AL AERODROMO. NO PIERDAS CUATRO DE NUESTRAS"
      +" UNIDADES."},
    {"18","DESTROY THE ENEMY BASE AND THIRTEEN ENEMY UNITS, THEN RETURN TO BASE.",
      "DETRUISEZ LA BASE ENNEMIE ET TREIZE UNITES ENNEMIES, PUIS REGAGNEZ LA BASE.",
      "ZERSTOERE DIE FEINDBASIS UND DREIZEHN FEINDLICHE EINHEITEN, DANN ZURUECK ZUR BASIS.",
      "DISTRUGGI LA BASE NEMICA ED ALTRE TREDICI UNITA NEMICHE, POI TORNA ALLA BASE.",
      "DESTRUYE LA BASE ENEMIGA JUNTO CON TRECE UNIDADES ENEMIGAS, LUEGO VUELVE AL AERODROMO."},
    {"19","DESTROY THE ENEMY TRANSPORT BEFORE IT ESCAPES, THEN RETURN TO BASE.",
      "DETRUISEZ LE TRANSPORT ENNEMI AVANT SA FUITE, PUIS REGAGNEZ LA BASE.",
      "ZERSTOERE DEN FEINDLICHEN TRANSPORTER, BEVOR ER ENTKOMMT, DANN ZURUECK ZUR BASIS.",
      "DISTRUGGI IL TRASPORTO NEMICO PRIMA CHE FUGGA, POI TORNA ALLA BASE.",
      "DESTRUYE EL TRANSPORTE ENEMIGO ANTES DE QUE ESCAPE, LUEGO VUELVE AL AERODROMO."},
    {"20","SURVIVE UNTIL THE CLOCK RUNS OUT, THEN RETURN TO BASE.",
      "SURVIVEZ JUSQU'A LA FIN DU CHRONO, PUIS REGAGNEZ LA BASE.",
      "UEBERLEBE, BIS DIE ZEIT ABGELAUFEN IST, DANN ZURUECK ZUR BASIS.",
      "SOPRAVVIVI FINCHE IL TEMPO NON SCADE, POI TORNA ALLA BASE.",
      "SOBREVIVE HASTA QUE SE ACABE EL TIEMPO, LUEGO VUELVE AL AERODROMO."},
    {"21","DESTROY THE ENEMY HEADQUARTERS, THEN RETURN TO BASE.",
      "DETRUISEZ LE QUARTIER GENERAL ENNEMI, PUIS REGAGNEZ LA BASE.",
      "ZERSTOERE DAS FEINDLICHE HAUPTQUARTIER, DANN ZURUECK ZUR BASIS.",
      "DISTRUGGI IL QUARTIER GENERALE NEMICO, POI TORNA ALLA BASE.",
      "DESTRUYE EL CUARTEL GENERAL ENEMIGO, LUEGO VUELVE AL AERODROMO."},
    {"22","OBJECTIVE","OBJECTIF","AUFTRAG","OBIETTIVO","OBJETIVO"},
    {"23","ITALIANO"},{"24","ESPANOL"},
    {"25","QUICK GAME","PARTIE RAPIDE","SCHNELLES SPIEL","PARTITA RAPIDA","PARTIDA RAPIDA"},
    {"26","OPTIONS","OPTIONS","OPTIONEN","OPZIONI","OPCIONES"},
    {"27","HIGH SCORES","MEILLEURS SCORES","BESTENLISTE","RECORD","RECORDS"},
    {"28","ABOUT","INFOS","INFO","INFO","INFO"},
    {"29","CREDITS","CREDITS","MITWIRKENDE","CREDITI","CREDITOS"},
    {"30","EXIT","QUITTER","BEENDEN","ESCI","SALIR"},
    {"31","NEW GAME","NOUVELLE PARTIE","NEUES SPIEL","NUOVA PARTITA","NUEVA PARTIDA"},
    {"32","CONTINUE","CONTINUER","WEITER","CONTINUA","CONTINUAR"},
    {"33","SPECIAL THANKS"},{"34","THANK YOU"},{"35","GAME DESIGN"},{"36","PROGRAMMING"},
    {"37","GRAPHICS"},{"38","TESTING"},{"39","SUPPORT"},{"40","LEVEL DESIGN"},
    {"41","SOUND EFFECTS"},{"42","MUSIC"},{"43","PRODUCTION"},{"44",VENDOR},
    {"45",VENDOR},{"46",VENDOR},{"47",VENDOR},{"48",VENDOR},{"49",VENDOR},{"50",VENDOR},
    {"51",VENDOR},{"52",VENDOR},{"53",VENDOR},{"54",VENDOR},{"55",VENDOR},{"56",VENDOR},
    {"57",VENDOR},{"58",VENDOR},
    {"59","MAIN MENU","MENU PRINCIPAL","HAUPTMENUE","MENU PRINCIPALE","MENU PRINCIPAL"},
    {"60",VENDOR},
    {"61","RESUME","REPRENDRE","FORTSETZEN","RIPRENDI","REANUDAR"},
    {"62","ALL PLAYERS"},
    {"63","RESTART","RECOMMENCER","NEU STARTEN","RICOMINCIA","REINICIAR"},
    {"64","DOGFIGHT","COMBAT AERIEN","LUFTKAMPF","DUELLO AEREO","COMBATE AEREO"},
    {"65","SURVIVAL","SURVIE","UEBERLEBEN","SOPRAVVIVENZA","SUPERVIVENCIA"},
    {"66","TARGET HUNT","TRAQUE","ZIELJAGD","CACCIA","CAZA"},
    {"67","SAVED CAMPAIGN FOUND.","PARTIE SAUVEGARDEE TROUVEE.","GESPEICHERTE KAMPAGNE GEFUNDEN.",
      "CAMPAGNA SALVATA TROVATA.","CAMPANA GUARDADA ENCONTRADA."},
    {"68","MISSION 01: TRAINING FLIGHT.","MISSION 01: ENTRAINEMENT.","EINSATZ 01: UEBUNGSFLUG.",
      "MISSIONE 01: VOLO DI ADDESTRAMENTO.","MISION 01: VUELO DE ENTRENAMIENTO."},
    {"69","LEARN TO FLY AND FIGHT. ENEMY TARGETS WAIT NEAR THE FRONT.",
      "APPRENEZ LE VOL ET LE COMBAT. DES CIBLES ENNEMIES ATTENDENT PRES DU FRONT.",
      "LERNE FLIEGEN UND KAEMPFEN. FEINDLICHE ZIELE WARTEN NAHE DER FRONT.",
      "IMPARA LE BASI DEL VOLO. BERSAGLI NEMICI ATTENDONO VICINO AL FRONTE.",
      "APRENDE LO BASICO DEL VUELO. HAY OBJETIVOS ENEMIGOS CERCA DEL FRENTE."},
    {"70","MISSION 02: FIRST STRIKE.","MISSION 02: PREMIERE FRAPPE.","EINSATZ 02: ERSTER SCHLAG.",
      "MISSIONE 02: PRIMO ATTACCO.","MISION 02: PRIMER GOLPE."},
    {"71","ENEMY UNITS ARE MOVING TO THE FRONT. STOP THEM.",
      "DES UNITES ENNEMIES MONTENT AU FRONT. ARRETEZ-LES.",
      "FEINDLICHE EINHEITEN RUECKEN ZUR FRONT VOR. HALTE SIE AUF.",
      "UNITA NEMICHE AVANZANO VERSO IL FRONTE. FERMALE.",
      "UNIDADES ENEMIGAS AVANZAN HACIA EL FRENTE. DETENLAS."},
    {"72","MISSION 03: DEEP STRIKE.","MISSION 03: FRAPPE PROFONDE.","EINSATZ 03: TIEFER SCHLAG.",
      "MISSIONE 03: ATTACCO PROFONDO.","MISION 03: GOLPE PROFUNDO."},
    {"73","THE ENEMY HAS BUILT AN IMPORTANT TARGET BEHIND ITS LINES.",
      "L'ENNEMI ABRITE UNE CIBLE IMPORTANTE DERRIERE SES LIGNES.",
      "DER FEIND HAT HINTER SEINEN LINIEN EIN WICHTIGES ZIEL ERRICHTET.",
      "IL NEMICO HA UN BERSAGLIO IMPORTANTE DIETRO LE SUE LINEE.",
      "EL ENEMIGO TIENE UN OBJETIVO IMPORTANTE TRAS SUS LINEAS."},
    {"74","MISSION 04: ESCORT.","MISSION 04: ESCORTE.","EINSATZ 04: GELEITSCHUTZ.",
      "MISSIONE 04: SCORTA.",
      "MISION 04: ESCOLTA."},
    {"75","OUR CONVOY MUST REACH SAFETY. GUARD IT FROM ENEMY ATTACKS.",
      "NOTRE CONVOI DOIT ATTEINDRE UN ABRI. PROTEGEZ-LE DES ATTAQUES ENNEMIES.",
      "UNSER KONVOI MUSS IN SICHERHEIT GELANGEN. SCHUETZE IHN VOR FEINDLICHEN ANGRIFFEN.",
      "IL NOSTRO CONVOGLIO DEVE RAGGIUNGERE LA SALVEZZA. PROTEGGILO DAGLI ATTACCHI NEMICI.",
      "NUESTRO CONVOY DEBE PONERSE EN LUGAR SEGURO. PROTEGELO DE LOS ATAQUES ENEMIGOS."},
    {"76","MISSION 05: HOLD THE LINE.","MISSION 05: TENIR LA LIGNE.","EINSATZ 05: STELLUNG HALTEN.",
      "MISSIONE 05: TENERE LA LINEA.","MISION 05: AGUANTAR LA LINEA."},
    {"77","ENEMY FORCES ARE ATTACKING OUR POSITIONS. PROTECT OUR UNITS UNTIL HELP ARRIVES.",
      "L'ENNEMI ATTAQUE NOS POSITIONS. PROTEGEZ NOS UNITES JUSQU'A L'ARRIVEE DES RENFORTS.",
      "FEINDLICHE TRUPPEN GREIFEN UNSERE STELLUNGEN AN. SCHUETZE UNSERE EINHEITEN, BIS HILFE KOMMT.",
      "FORZE NEMICHE ATTACCANO LE NOSTRE POSIZIONI. PROTEGGI LE NOSTRE UNITA FINO ALL'ARRIVO DEI"
      +" RINFORZI.",
      "FUERZAS ENEMIGAS ATACAN NUESTRAS POSICIONES. PROTEGE NUESTRAS UNIDADES HASTA QUE LLEGUE AYUDA."},
    {"78","MISSION 06: ASSAULT.","MISSION 06: ASSAUT.","EINSATZ 06: GROSSANGRIFF.",
      "MISSIONE 06: ASSALTO.",
      "MISION 06: ASALTO."},
    {"79","OUR ARMY ATTACKS TODAY. CLEAR THE WAY FOR IT.",
      "NOTRE ARMEE ATTAQUE AUJOURD'HUI. OUVREZ-LUI LA VOIE.",
      "UNSERE ARMEE GREIFT HEUTE AN. BAHNE IHR DEN WEG.",
      "OGGI ATTACCA IL NOSTRO ESERCITO. APRIGLI LA STRADA.",
      "HOY ATACA NUESTRO EJERCITO. ABRELE EL CAMINO."},
    {"80","MISSION 07: PURSUIT.","MISSION 07: POURSUITE.","EINSATZ 07: VERFOLGUNG.",
      "MISSIONE 07: INSEGUIMENTO.","MISION 07: PERSECUCION."},
    {"81","AN ENEMY TRANSPORT IS TRYING TO ESCAPE. DO NOT LET IT GET AWAY.",
      "UN TRANSPORT ENNEMI TENTE DE FUIR. NE LE LAISSEZ PAS PARTIR.",
      "EIN FEINDLICHER TRANSPORTER WILL ENTKOMMEN. LASS IHN NICHT ENTWISCHEN.",
      "UN TRASPORTO NEMICO TENTA LA FUGA. NON LASCIARLO SCAPPARE.",
      "UN TRANSPORTE ENEMIGO INTENTA HUIR. NO LO DEJES ESCAPAR."},
    {"82","MISSION 08: LAST STAND.","MISSION 08: DERNIER CARRE.","EINSATZ 08: LETZTES GEFECHT.",
      "MISSIONE 08: ULTIMA DIFESA.","MISION 08: ULTIMA DEFENSA."},
    {"83","THE ENEMY SENDS EVERYTHING IT HAS. STAY ALIVE.",
      "L'ENNEMI ENVOIE TOUTES SES FORCES. RESTEZ EN VIE.",
      "DER FEIND SCHICKT ALLES, WAS ER HAT. BLEIB AM LEBEN.",
      "IL NEMICO MANDA TUTTO CIO CHE HA. RESTA VIVO.",
      "EL ENEMIGO ENVIA TODO LO QUE TIENE. SIGUE CON VIDA."},
    {"84","MISSION 09: FINAL BLOW.","MISSION 09: COUP FINAL.","EINSATZ 09: ENTSCHEIDUNG.",
      "MISSIONE 09: COLPO FINALE.","MISION 09: GOLPE FINAL."},
    {"85","THE ENEMY HEADQUARTERS IS WITHIN REACH. END THE WAR TODAY.",
      "LE QUARTIER GENERAL ENNEMI EST TOUT PROCHE. FINISSEZ LA GUERRE AUJOURD'HUI.",
      "DAS FEINDLICHE HAUPTQUARTIER IST IN REICHWEITE. BEENDE HEUTE DEN KRIEG.",
      "IL QUARTIER GENERALE NEMICO SI TROVA VICINO. METTI FINE ALLA GUERRA OGGI.",
      "EL CUARTEL GENERAL ENEMIGO ESTA AL ALCANCE. TERMINA HOY LA GUERRA."},
    {"86","WELCOME, PILOT. THIS FLIGHT TEACHES YOU THE BASICS.",
      "BIENVENUE, PILOTE. CE VOL VOUS APPREND LES BASES.",
      "WILLKOMMEN, PILOT. DIESER FLUG ZEIGT DIR DIE GRUNDLAGEN.",
      "BENVENUTO, PILOTA. QUESTO VOLO TI INSEGNA LE BASI.",
      "BIENVENIDO, PILOTO. ESTE VUELO TE ENSENA LO BASICO."},
    {"87","YOUR PLANE ALWAYS FLIES FORWARD. YOU STEER IT.",
      "VOTRE AVION AVANCE TOUJOURS. VOUS LE DIRIGEZ.",
      "DEIN FLUGZEUG FLIEGT IMMER VORWAERTS. DU LENKST ES.",
      "IL TUO AEREO VOLA SEMPRE IN AVANTI. TU LO GUIDI.",
      "TU AVION SIEMPRE VUELA HACIA DELANTE. TU LO DIRIGES."},
    {"88","THE BARS AT THE BOTTOM SHOW ENERGY, SHIELD AND FUEL.",
      "LES BARRES DU BAS MONTRENT ENERGIE, BOUCLIER ET CARBURANT.",
      "DIE BALKEN UNTEN ZEIGEN ENERGIE, SCHILD UND TREIBSTOFF.",
      "LE BARRE IN BASSO MOSTRANO ENERGIA, SCUDO, CARBURANTE.",
      "LAS BARRAS DE ABAJO MUESTRAN ENERGIA, ESCUDO, COMBUSTIBLE."},
    {"89","THE NUMBER AT THE BOTTOM RIGHT COUNTS YOUR BOMBS.",
      "LE COMPTEUR EN BAS DE L'ECRAN, COTE DROIT, INDIQUE VOS BOMBES.",
      "DIE ZAHL UNTEN RECHTS ZAEHLT DEINE BOMBEN.",
      "IL NUMERO IN BASSO SULLA DESTRA CONTA LE TUE BOMBE.",
      "EL NUMERO EN LA ESQUINA INFERIOR DERECHA CUENTA TUS BOMBAS."},
    {"90","YOUR KILLS ARE SHOWN AT THE TOP LEFT.","VOS VICTOIRES S'AFFICHENT EN HAUT, COTE GAUCHE.",
      "DEINE ABSCHUESSE STEHEN OBEN LINKS.","LE TUE VITTORIE APPAIONO IN ALTO SULLA SINISTRA.",
      "TUS DERRIBOS APARECEN EN LA ESQUINA SUPERIOR IZQUIERDA."},
    {"91","RED ARROWS AT THE EDGE POINT TO ENEMIES OUT OF SIGHT.",
      "LES FLECHES ROUGES AU BORD MONTRENT LES ENNEMIS HORS DE VUE.",
      "ROTE PFEILE AM RAND ZEIGEN AUF FEINDE AUSSER SICHT.",
      "FRECCE ROSSE SUL BORDO INDICANO NEMICI FUORI VISTA.",
      "LAS FLECHAS ROJAS DEL BORDE SENALAN ENEMIGOS FUERA DE VISTA."},
    {"92","PRESS [*] AT ANY TIME TO PAUSE THE GAME.","APPUYEZ SUR [*] POUR METTRE LE JEU EN PAUSE.",
      "DRUECKE [*], UM DAS SPIEL ZU PAUSIEREN.","PREMI [*] PER METTERE IN PAUSA IL GIOCO.",
      "PULSA [*] PARA PAUSAR EL JUEGO."},
    {"93","NOW LET US FLY.","ET MAINTENANT, EN VOL.","JETZT WIRD GEFLOGEN.","ORA SI VOLA.",
      "HORA DE VOLAR."},
    {"94","PRESS [6] TO TURN RIGHT.","APPUYEZ SUR [6] POUR TOURNER VERS LA DROITE.",
      "DRUECKE [6], UM NACH RECHTS ZU DREHEN.","PREMI [6] PER VIRARE VERSO DESTRA.",
      "PULSA [6] PARA GIRAR HACIA LA DERECHA."},
    {"95","GOOD. PRESS [4] TO TURN LEFT.","BIEN. APPUYEZ SUR [4] POUR TOURNER VERS LA GAUCHE.",
      "GUT. DRUECKE [4], UM NACH LINKS ZU DREHEN.","BENE. PREMI [4] PER VIRARE VERSO SINISTRA.",
      "BIEN. PULSA [4] PARA GIRAR HACIA LA IZQUIERDA."},
    {"96","GOOD. PRESS [2] TO FLY FASTER.","BIEN. APPUYEZ SUR [2] POUR ACCELERER.",
      "GUT. DRUECKE [2], UM SCHNELLER ZU FLIEGEN.","BENE. PREMI [2] PER ACCELERARE.",
      "BIEN. PULSA [2] PARA ACELERAR."},
    {"97","GOOD. PRESS [8] TO FLY SLOWER.","BIEN. APPUYEZ SUR [8] POUR RALENTIR.",
      "GUT. DRUECKE [8], UM LANGSAMER ZU FLIEGEN.","BENE. PREMI [8] PER RALLENTARE.",
      "BIEN. PULSA [8] PARA FRENAR."},
    {"98","YOUR MISSION: DESTROY SIX ENEMY TARGETS.","VOTRE MISSION: DETRUIRE SIX CIBLES ENNEMIES.",
      "DEIN AUFTRAG: ZERSTOERE SECHS FEINDLICHE ZIELE.",
      "LA TUA MISSIONE: DISTRUGGI SEI BERSAGLI NEMICI.",
      "TU MISION: DESTRUYE SEIS OBJETIVOS ENEMIGOS."},
    {"99","FIRE WITH [5] OR [1]. DROP BOMBS WITH [3]. THEN RETURN TO BASE.",
      "TIREZ AVEC [5] OU [1]. LARGUEZ DES BOMBES AVEC [3]. PUIS REGAGNEZ LA BASE.",
      "FEUERE MIT [5] ODER [1]. WIRF BOMBEN MIT [3]. DANN ZURUECK ZUR BASIS.",
      "SPARA CON [5] OPPURE [1]. SGANCIA BOMBE CON [3]. POI TORNA ALLA BASE.",
      "DISPARA CON [5]. LANZA BOMBAS CON [3]. LUEGO VUELVE AL AERODROMO."},
    {"100","YOUR SHIELD IS LOW. AVOID ENEMY FIRE.","VOTRE BOUCLIER EST FAIBLE. EVITEZ LES TIRS ENNEMIS.",
      "DEIN SCHILD IST SCHWACH. MEIDE FEINDLICHES FEUER.","SCUDO DEBOLE. EVITA IL FUOCO NEMICO.",
      "TU ESCUDO ESTA BAJO. EVITA EL FUEGO ENEMIGO."},
    {"101","SHIELD LOW AGAIN. PRESS [7] TO DODGE.",
      "BOUCLIER ENCORE FAIBLE. APPUYEZ SUR [7] POUR ESQUIVER.",
      "SCHILD WIEDER SCHWACH. DRUECKE [7] ZUM AUSWEICHEN.",
      "SCUDO ANCORA DEBOLE. PREMI [7] PER SCHIVARE.",
      "ESCUDO BAJO OTRA VEZ. PULSA [7] PARA ESQUIVAR."},
    {"102","BOMBS ARE LIMITED. THE NUMBER AT THE BOTTOM RIGHT SHOWS HOW MANY ARE LEFT.",
      "LES BOMBES SONT LIMITEES. LE COMPTEUR EN BAS, COTE DROIT, INDIQUE LE RESTE.",
      "DIE BOMBEN SIND BEGRENZT. DIE ZAHL UNTEN RECHTS ZEIGT DEN REST.",
      "LE BOMBE SONO LIMITATE. IL NUMERO IN BASSO SULLA DESTRA MOSTRA QUANTE NE RESTANO.",
      "LAS BOMBAS SON LIMITADAS. EL NUMERO DE LA ESQUINA INFERIOR DERECHA MUESTRA LAS QUE QUEDAN."},
    {"103","NO BOMBS LEFT. USE YOUR GUN ON ENEMY PLANES.",
      "PLUS DE BOMBES. UTILISEZ VOTRE CANON CONTRE LES AVIONS.",
      "KEINE BOMBEN MEHR. NUTZE DEINE KANONE GEGEN FLUGZEUGE.",
      "BOMBE FINITE. USA IL CANNONE CONTRO GLI AEREI.",
      "SIN BOMBAS. USA TU CANON CONTRA LOS AVIONES."},
    {"104","PRESS [9] TO LOOP AWAY FROM DANGER.","APPUYEZ SUR [9] POUR UN LOOPING.",
      "DRUECKE [9] FUER EINEN LOOPING.","PREMI [9] PER FARE UN LOOPING.",
      "PULSA [9] PARA HACER UN RIZO."},
    {"105","GOOD. PRESS [7] TO ROLL AWAY FROM ENEMY FIRE.",
      "BIEN. APPUYEZ SUR [7] POUR ESQUIVER LES TIRS.",
      "GUT. DRUECKE [7], UM FEUER AUSZUWEICHEN.","BENE. PREMI [7] PER SCHIVARE IL FUOCO.",
      "BIEN. PULSA [7] PARA ESQUIVAR EL FUEGO."},
    {"106","LEVEL","NIVEAU","LEVEL","LIVELLO","NIVEL"},
    {"107","OBJECTIVE COMPLETE. RETURN TO BASE.","OBJECTIF ATTEINT. REGAGNEZ LA BASE.",
      "AUFTRAG ERFUELLT. ZURUECK ZUR BASIS.","OBIETTIVO RAGGIUNTO. TORNA ALLA BASE.",
      "OBJETIVO CUMPLIDO. VUELVE AL AERODROMO."},
    {"108","VARIANT","VARIANTE","VARIANTE","VARIANTE","VARIANTE"},
    {"109","TARGET","CIBLE","ZIEL","BERSAGLIO","BLANCO"},
    {"110","MISSION COMPLETE!","MISSION REUSSIE!","EINSATZ ERFUELLT!","MISSIONE COMPIUTA!",
      "MISION CUMPLIDA!"},
    {"111","MISSION FAILED.","MISSION ECHOUEE.","EINSATZ GESCHEITERT.","MISSIONE FALLITA.",
      "MISION FALLIDA."},
    {"112","01"},{"113","02"},{"114","03"},{"115","04"},{"116","05"},{"117","06"},{"118","07"},
    {"119","08"},{"120","09"},
    {"121","ENTER YOUR INITIALS","ENTREZ VOS INITIALES","GIB DEINE INITIALEN EIN",
      "INSERISCI LE TUE INIZIALI",
      "ESCRIBE TUS INICIALES"},
    {"122","EXIT THE GAME?","QUITTER LE JEU?","SPIEL BEENDEN?","USCIRE DAL GIOCO?","SALIR DEL JUEGO?"},
    {"123","NO","NON","NEIN","NO","NO"},
    {"124","YES","OUI","JA","SI","SI"},
    {"125","RESTART LEVEL?","RECOMMENCER?","NEU STARTEN?","RICOMINCIARE?","REINICIAR?"},
    {"126","QUIT TO MENU?","ALLER AU MENU?","ZUM MENUE?","TORNA AL MENU?","SALIR AL MENU?"},
    {"127","LEVEL SCORE","SCORE DU NIVEAU","LEVELPUNKTE","PUNTI DEL LIVELLO","PUNTOS DEL NIVEL"},
    {"128","NUMBER OF ENEMIES","NOMBRE D'ENNEMIS","ANZAHL DER FEINDE","NUMERO DI NEMICI",
      "NUMERO DE ENEMIGOS"},
    {"129","PLAY AGAIN","REJOUER","NOCHMAL SPIELEN","GIOCA ANCORA","JUGAR OTRA VEZ"},
    {"130","WELL DONE, PILOT! YOU HAVE WON THE WAR. ALL NINE MISSIONS ARE COMPLETE.",
      "BRAVO, PILOTE! VOUS AVEZ GAGNE LA GUERRE. LES NEUF MISSIONS SONT ACCOMPLIES.",
      "GUT GEMACHT, PILOT! DU HAST DEN KRIEG GEWONNEN. ALLE NEUN EINSAETZE SIND ERFUELLT.",
      "BEN FATTO, PILOTA! HAI VINTO LA GUERRA. TUTTE LE NOVE MISSIONI SONO COMPIUTE.",
      "BIEN HECHO, PILOTO! HAS GANADO LA GUERRA. LAS NUEVE MISIONES ESTAN CUMPLIDAS."},
    {"131","AIR COMBAT. FLY NINE MISSIONS AGAINST THE ENEMY OR PLAY QUICK GAMES. KEYS: [4] [6] TURN, [2]"
      +" [8] SPEED, [5] FIRE, [3] BOMB, [7] [9] MANOEUVRES, [*] PAUSE.",
      "COMBAT AERIEN. VOLEZ NEUF MISSIONS CONTRE L'ENNEMI OU JOUEZ DES PARTIES RAPIDES. TOUCHES: [4]"
      +" [6] VIRAGE, [2] [8] VITESSE, [5] TIR, [3] BOMBE, [7] [9] MANOEUVRES, [*] PAUSE.",
      "LUFTKAMPF. FLIEGE NEUN EINSAETZE GEGEN DEN FEIND ODER SPIELE SCHNELLE SPIELE. TASTEN: [4] [6]"
      +" DREHEN, [2] [8] TEMPO, [5] FEUER, [3] BOMBE, [7] [9] MANOEVER, [*] PAUSE.",
      "DUELLI AEREI. VOLA NOVE MISSIONI CONTRO IL NEMICO OPPURE GIOCA PARTITE RAPIDE. TASTI: [4] [6]"
      +" VIRATA, [2] [8] VELOCITA, [5] FUOCO, [3] BOMBA, [7] [9] MANOVRE, [*] PAUSA.",
      "COMBATE AEREO. VUELA NUEVE MISIONES CONTRA EL ENEMIGO. TAMBIEN HAY PARTIDAS RAPIDAS. TECLAS:"
      +" [4] [6] GIRO, [2] [8] VELOCIDAD, [5] DISPARO, [3] BOMBA, [7] [9] MANIOBRAS, [*] PAUSA."},
    {"132","PAUSED","PAUSE","PAUSE","PAUSA","PAUSA"}
  };

  /**
   * The seven text blocks as {first id, count}. The first run loads only blocks 0, 6 and 3, so the
   * loading caption, the language screen and the sound prompt live in block 0.
   */
  private static final int[][] BLOCKS={{0,33},{33,35},{68,18},{86,20},{106,6},{112,10},{122,11}};

  /**
   * Screens 0..25: {back target} then rows {type, data...}. Option rows hold triples {text id,
   * target screen, action}; a negative action opens the target.
   */
  static final int[][][] SCREENS={
    {{-1},{1,0,0,28,25,10,-1,26,8,-1,27,1,-1,28,6,-1,29,7,-1,30,18,-1}}, // 0 main menu
    {{-1},{0,27},{4}}, // 1 high scores
    {{-1},{0,0},{1,31,0,2,32,0,1}}, // 2 campaign: new or continue
    {{0},{0,67},{1,32,2,-1,59,0,-1}}, // 3 saved campaign found
    {{-1},{2,130}}, // 4 campaign won
    {{-1},{2,6}}, // 5 unlock notice
    {{0},{2,131}}, // 6 about
    {{-1},{2,33}}, // 7 credits
    {{-1},{0,26},{1,2,15,-1,5,16,-1}}, // 8 options
    {{-2},{0,132},{1,61,0,27,22,22,-1,26,8,-1,63,19,-1,59,20,-1}}, // 9 pause menu
    {{-1},{0,25},{1,64,0,18,65,0,19,66,0,20}}, // 10 quick game mode
    {{0},{1,59,0,-1}}, // 11 unused
    {{-1},{0,106},{1,112,0,9,113,0,10,114,0,11,115,0,12,116,0,13,117,0,14,118,0,15,119,0,16,
      120,0,17}}, // 12 level
    {{-1},{0,108},{1,112,0,6,113,0,7,114,0,8}}, // 13 variant
    {{-1},{0,109},{1,112,0,5,113,0,4,114,0,3}}, // 14 target
    {{-1},{0,2},{1,3,0,29,4,0,30}}, // 15 sound
    {{-1},{0,5},{1,10,0,31,11,0,32,12,0,33,23,0,34,24,0,35}}, // 16 language
    {{-1},{0,121},{3}}, // 17 initials
    {{-1},{0,122},{1,123,0,22,124,0,21}}, // 18 exit?
    {{9},{0,125},{1,123,0,24,124,0,23}}, // 19 restart?
    {{9},{0,126},{1,123,0,26,124,0,25}}, // 20 quit to menu?
    {{-1},{2,68}}, // 21 briefing
    {{-1},{2,22}}, // 22 objective
    {{-1},{0,127},{2,127}}, // 23 level score
    {{-1},{0,128},{5}}, // 24 enemy count
    {{0},{0,25},{1,129,0,0,59,0,-1}} // 25 after a quick game
  };

  /**
   * Writes /e, /f, /l, /i, the six PNGs and the three MIDI files, and calls font for /g and /99
   * and texts for /m. The palette bytes built first are reused by the /f section, so that order
   * matters.
   */
  static void make() throws IOException {
    // One buffer serves several files. DataOutputStream adds no buffering of its own, so resetting
    // b before each file is enough to start that file empty.
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    // Four chunk-type bytes followed by one RGB triple per colour: 4+3*16 = 52 bytes.
    byte[] plte=new byte[4+3*PALETTE.length];
    // The chunk-type bytes sit ahead of the colours because, under the PNG standard, a chunk's CRC
    // covers its type as well as its data, and the CRC below is taken over the whole array.
    plte[0]=0x50;
    plte[1]=0x4c;
    plte[2]=0x54;
    plte[3]=0x45;
    // Splits each colour into red, green and blue by shifting 16, 8 and 0 bits. For example,
    // 0xf08818 gives the bytes f0, 88 and 18.
    for (int i=0;i<PALETTE.length;i++) for (int k=0;k<3;k++) plte[4+3*i+k]=(byte)(PALETTE[i]>>>(16-8*k));
    // A single CRC covers every chunk, since the chunk contents never differ.
    long crc=DataMaker.crc32(plte,0,plte.length);
    // Leading count byte: 10 chunks follow.
    d.writeByte(CHUNKS);
    for (int c=0;c<CHUNKS;c++) {
      // Each chunk opens with a short holding plte.length, which is 52: the type bytes plus the 48
      // colour bytes.
      d.writeShort(plte.length);
      // Only the 48 colour bytes are copied, starting past the four type bytes; the type bytes
      // appear only inside the CRC calculation.
      d.write(plte,4,plte.length-4);
      // The CRC is written as a four-byte int. The cast keeps its low 32 bits, which is all the
      // CRC-32 value has.
      d.writeInt((int)crc);
    }
    // The palette file is saved under the name e, with no extension and no leading slash.
    DataMaker.save("e",b.toByteArray());
    // Four recolour sets of two identical frames: a recolour request leaves the colours as they are.
    b.reset();
    // Set count byte for /f.
    d.writeByte(4);
    for (int s=0;s<4;s++) {
      // Each set declares two frames.
      d.writeByte(2);
      // Frame length byte: 48 colour bytes, which fits in one byte.
      d.writeByte(plte.length-4);
      // Both frames repeat the palette colours without the type bytes, so the two frames are
      // identical.
      for (int f=0;f<2;f++) d.write(plte,4,plte.length-4);
    }
    // Recolour sets are saved as f.
    DataMaker.save("f",b.toByteArray());
    // font must run while the output directory is already set; it saves its own two files.
    font();
    // The strings file /l is a single zero byte.
    DataMaker.save("l",new byte[1]);
    texts();
    // Reset before the screens, because b still holds the /f bytes.
    b.reset();
    // Screen count short: 26, so screen indexes run 0..25.
    d.writeShort(SCREENS.length);
    for (int s=0;s<SCREENS.length;s++) {
      // Back target written as a short; negative values such as -1 and -2 go out as two's
      // complement, for example 0xffff for -1.
      d.writeShort(SCREENS[s][0][0]);
      // Row count, which excludes the back-target entry at index 0.
      d.writeShort(SCREENS[s].length-1);
      for (int r=1;r<SCREENS[s].length;r++) {
        // Each row is its type, its data length and its data, all shorts. Screen 15, for example,
        // writes -1, 2, then the row 0, 1, 2, then the row 1, 6, 3, 0, 29, 4, 0, 30.
        d.writeShort(SCREENS[s][r][0]);
        d.writeShort(SCREENS[s][r].length-1);
        // Data values are written exactly as they appear in SCREENS. Text ids and screen numbers
        // are not checked against TEXTS or the screen count here.
        for (int k=1;k<SCREENS[s][r].length;k++) d.writeShort(SCREENS[s][r][k]);
      }
    }
    // Screens are saved as i.
    DataMaker.save("i",b.toByteArray());
    // Six placeholder PNGs, each a single colour at a fixed size; the width and height passed here
    // are the image dimensions in pixels.
    png("v.png",96,48,0x102058);
    png("w.png",96,48,0x186020);
    png("u.png",96,48,0xb0b0b0);
    png("n.png",80,48,0xd8dccc);
    png("m.png",132,142,0xc8d4d4);
    png("o.png",96,19,0x2048c8);
    // A format-0 MIDI file with one track that holds only its end, one silent bar (384 ticks) in,
    // so the looping title track does not restart at once, over and over.
    byte[] mid={'M','T','h','d',0,0,0,6,0,0,0,1,0,96,'M','T','r','k',0,0,0,5,(byte)0x83,0,(byte)0xff,0x2f,0};
    // The same MIDI bytes are saved under three names; each save writes the whole 27-byte array.
    DataMaker.save("a.mid",mid);
    DataMaker.save("j.mid",mid);
    DataMaker.save("k.mid",mid);
  }

  /**
   * /g lists each glyph as char, width, height, sheet x, sheet y and baseline; /99 record 0 is the
   * sheet, glyphs packed in rows up to 120 pixels wide.
   */
  private static void font() throws IOException {
    // 48 glyphs: 10 digits, 26 letters and 12 punctuation marks.
    int n=GLYPHS.length;
    int[] x=new int[n];
    int[] y=new int[n];
    // w ends as the widest packed row; cx and cy are the top-left pen position on the sheet.
    int w=0;
    int cx=0;
    int cy=0;
    for (int i=0;i<n;i++) {
      // An entry is its character, a space, then the rows separated by spaces, so the first row
      // runs from index 2 up to the next space. For "1 .#. ##. ...", indexOf(' ',2) is 5 and gw is
      // 3.
      int gw=GLYPHS[i].indexOf(' ',2)-2;
      // Wraps when the glyph would end past column 120, which keeps every x and the sheet width
      // within the one-byte fields of /g and of the image record. With these glyphs, row 0 holds
      // 0..9 and A..N and ends at 116, because adding O would reach 121; row 1 holds O..Z and the
      // punctuation and ends at 88.
      if (cx+gw>120) {
        cx=0;
        cy+=LINE_HEIGHT;
      }
      // Positions are fixed before any pixels are drawn, so the sheet size is known when the pixel
      // array is allocated.
      x[i]=cx;
      y[i]=cy;
      cx+=gw;
      // Only the running row end can widen the sheet, so w becomes 116 here.
      w=Math.max(w,cx);
    }
    // Sheet height is the last row's top plus one line: 7+7 = 14. The pixel array is therefore
    // 116*14 = 1624 bytes.
    int h=cy+LINE_HEIGHT;
    // A new byte array is all zeros, so every pixel that no glyph draws stays at index 0.
    byte[] pixels=new byte[w*h];
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    // Header of /g: a zero byte, the line height and the space width, then the glyph count short.
    d.writeByte(0);
    d.writeByte(LINE_HEIGHT);
    d.writeByte(SPACE_WIDTH);
    d.writeShort(n); // glyph count less one: the n glyphs and the space
    for (int i=0;i<n;i++) {
      // Splitting after the leading character and space gives one string per pixel row. Every row
      // must be as wide as the first, since only the first row sets the glyph's width on the
      // sheet.
      String[] rows=GLYPHS[i].substring(2).split(" ");
      for (int r=0;r<rows.length;r++) for (int c=0;c<rows[r].length();c++) {
        // Row-major index into the sheet: row y[i]+r times the sheet width, plus column x[i]+c. A
        // row longer than gw would draw into the next glyph, and an entry with more than 7 rows
        // would reach past the array on the last sheet row.
        if (rows[r].charAt(c)=='#') pixels[(y[i]+r)*w+x[i]+c]=1;
      }
      // The glyph's character is written as a two-byte char.
      d.writeChar(GLYPHS[i].charAt(0));
      // Width, height, sheet x, sheet y and baseline, one byte each. The width is taken from the
      // first row, matching gw.
      d.write(new byte[]{(byte)rows[0].length(),LINE_HEIGHT,(byte)x[i],(byte)y[i],LINE_HEIGHT});
    }
    // The space entry comes last, after the n drawn glyphs.
    d.writeChar(' ');
    // The space is SPACE_WIDTH wide and has zero height, position and baseline, so it points at no
    // pixels.
    d.write(new byte[]{SPACE_WIDTH,0,0,0,0});
    DataMaker.save("g",b.toByteArray());
    // /99 is an image file holding one record, the whole sheet, under palette chunk 7, so its
    // drawn pixels use index 1 of that chunk.
    DataMaker.save("99",DataMaker.imageFile(new byte[][]{DataMaker.imageRecord(w,h,7,pixels)}));
  }

  /**
   * /m: a table of five page offsets, each page a table of seven block offsets, each block its
   * first id, its text count and the texts; every offset counts from the end of the short holding
   * it.
   */
  private static void texts() throws IOException {
    // Five pages, one per language column, each indexed by text id 0..132. Any id that no TEXTS
    // row fills stays null.
    String[][] pages=new String[5][133];
    for (int t=0;t<TEXTS.length;t++) {
      // A two-element row copies its single text into all five pages. Otherwise page p takes
      // column p+1: for id 0, page 2 gets "KAMPAGNE". If an id appeared twice, the later row would
      // overwrite the earlier one.
      for (int p=0;p<5;p++) pages[p][Integer.parseInt(TEXTS[t][0])]=TEXTS[t][TEXTS[t].length>2?p+1:1];
    }
    // Holds each finished page so the outer table can be built after the loop.
    byte[][] page=new byte[5][];
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    for (int p=0;p<5;p++) {
      // One byte array per block. BLOCKS runs contiguously from 0 to 133: 0+33, 33+35, 68+18 and
      // so on up to 122+11, so every id falls in exactly one block.
      byte[][] block=new byte[BLOCKS.length][];
      for (int k=0;k<BLOCKS.length;k++) {
        // Reset so each block's bytes start empty; the finished bytes are copied out by
        // toByteArray before the next reset.
        b.reset();
        d.writeShort(BLOCKS[k][0]);
        d.writeShort(BLOCKS[k][1]);
        // writeUTF writes a two-byte length followed by modified UTF-8. A null entry, meaning an
        // id missing from TEXTS, throws NullPointerException and stops the run. A text longer than
        // 65535 encoded bytes throws UTFDataFormatException.
        for (int i=0;i<BLOCKS[k][1];i++) d.writeUTF(pages[p][BLOCKS[k][0]+i]);
        block[k]=b.toByteArray();
      }
      // Each page becomes a table of its seven block offsets followed by the seven blocks.
      page[p]=table(block);
    }
    // The outer table of five page offsets is placed in front of the pages, and the nested result
    // is saved as m.
    DataMaker.save("m",table(page));
  }

  /** A table of relative offsets followed by the parts it points at. */
  private static byte[] table(byte[][] parts) throws IOException {
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    // The first part begins right after the offset table, 2 bytes per part.
    int at=2*parts.length;
    for (int i=0;i<parts.length;i++) {
      // Each offset is measured from the end of its own short, which ends at byte 2*(i+1). With
      // seven parts, the first short is 14-2 = 12 and still points at byte 14; the second is
      // 14+L0-4, where L0 is the first part's length. writeShort keeps only the low 16 bits, so
      // the combined parts have to stay small enough for their offsets to fit.
      d.writeShort(at-2*(i+1));
      // at moves past each part, giving the absolute start of the next part.
      at+=parts[i].length;
    }
    // Parts are written in table order, back to back, so the offsets computed above line up with
    // where each part actually begins.
    for (int i=0;i<parts.length;i++) d.write(parts[i]);
    return b.toByteArray();
  }

  /** A blank placeholder PNG: a w*h rectangle of one colour. */
  private static void png(String name,int w,int h,int rgb) throws IOException {
    // TYPE_INT_RGB has no alpha channel, so the PNG is fully opaque.
    BufferedImage img=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g=img.getGraphics();
    g.setColor(new Color(rgb));
    // Fills every pixel with the one colour; there is no other drawing.
    g.fillRect(0,0,w,h);
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    // ImageIO encodes the image as PNG into memory, and the resulting bytes are then saved under
    // the given name.
    ImageIO.write(img,"png",b);
    DataMaker.save(name,b.toByteArray());
  }
}
