/*
 * Drives the real game end to end: MicroEmulator's headless launcher starts the StreetDance MIDlet
 * with file-backed record stores under a temporary home directory. The tests share that MIDlet and
 * its GameScreen through static fields. Keys go straight to keyPressed, private fields are read or
 * set through reflection, and paint runs against an anonymous Graphics that records each string
 * drawn as "text@x" and each image. A @Before step leaves any running game and forces the menu, so
 * each test begins from there; ScoreInternetTest reuses these helpers.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Le jeu tel que le téléphone le lance : le MIDlet StreetDance démarré par MicroEmulator sans
 * fenêtre, piloté par GameScreen.keyPressed.
 */
public class StreetDanceTest {

    static StreetDance midlet;
    static GameScreen ecran;
    /**
     * Each distinct sMenu value seen during startup before the menu, in the order it first
     * appeared.
     */
    static List<String> ecransVus = new ArrayList<String>();
    static List<String> textes = new ArrayList<String>();
    static List<Image> imagesDessinees = new ArrayList<Image>();

    /** Démarre le MIDlet (les scores sont gardés sur disque) et attend le menu principal. */
    static void demarrer() throws Exception {
        if (midlet == null) {
            // Done only before the first start; later restarts keep the same home directory, so
            // saved scores persist across them.
            System.setProperty("user.home", Files.createTempDirectory("streetdance").toString());
        }
        // The previous MIDlet is remembered so that, after a restart, the wait loop does not
        // mistake it for the new one.
        Object ancien = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "StreetDance"});
        // A 20 s deadline shared by both waits below.
        long fin = System.currentTimeMillis() + 20000;
        // Waits until a different MIDlet is current, that MIDlet is a StreetDance, and its
        // startApp has created the screen.
        while (MIDletBridge.getCurrentMIDlet() == ancien || !(MIDletBridge.getCurrentMIDlet() instanceof StreetDance)
                || ((StreetDance) MIDletBridge.getCurrentMIDlet()).gameScreen == null) {
            assertTrue("le MIDlet ne démarre pas", System.currentTimeMillis() < fin);
            Thread.sleep(5);
        }
        midlet = (StreetDance) MIDletBridge.getCurrentMIDlet();
        ecran = midlet.gameScreen;
        ecransVus.clear();
        // An identity comparison, as everywhere in these tests, so it matches only once sMenu
        // holds the interned "menu" literal.
        while (ecran.sMenu != "menu") {
            if (!ecransVus.contains(ecran.sMenu)) ecransVus.add(ecran.sMenu);
            assertTrue("pas de menu", System.currentTimeMillis() < fin);
            Thread.sleep(5);
        }
    }

    static void attendre(String ecranAttendu) throws Exception {
        // Polls at most 1000 times at 5 ms, roughly 5 s, and then assertSame fails if the screen
        // never showed up.
        for (int i = 0; i < 1000 && ecran.sMenu != ecranAttendu; i++) Thread.sleep(5);
        assertSame(ecranAttendu, ecran.sMenu);
    }

    static void touches(int... codes) {
        for (int code : codes) ecran.keyPressed(code);
    }

    static Object lire(String nom) throws Exception {
        // getDeclaredField finds only fields declared on GameScreen itself, and setAccessible lets
        // the tests reach private ones.
        Field champ = GameScreen.class.getDeclaredField(nom);
        champ.setAccessible(true);
        return champ.get(ecran);
    }

    static void fixer(String nom, Object valeur) throws Exception {
        Field champ = GameScreen.class.getDeclaredField(nom);
        champ.setAccessible(true);
        champ.set(ecran, valeur);
    }

    /** Peint l'écran courant et garde les textes ("texte@x") et les images dessinés. */
    static void dessiner() {
        textes.clear();
        imagesDessinees.clear();
        // Only these six drawing calls are recorded; strings keep just their x coordinate, so
        // assertions compare text and horizontal position.
        ecran.paint(new Graphics() {
            public void drawString(String texte, int x, int y, int ancre) { textes.add(texte + "@" + x); }
            public void drawImage(Image image, int x, int y, int ancre) { imagesDessinees.add(image); }
            public void drawRect(int x, int y, int largeur, int hauteur) {}
            public void setClip(int x, int y, int largeur, int hauteur) {}
            public void setColor(int rouge, int vert, int bleu) {}
            public void setFont(Font police) {}
        });
    }

    static int couleur(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Reads the top-left pixel and masks off the alpha byte, leaving 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    /** Du menu, choisit le danseur (0 le garçon, 1 la fille), lance la partie et la met en pause. */
    static void partieEnPause(int perso) throws Exception {
        // Resets the menu cursor to entry 0 so that the same key sequence always takes the same
        // path.
        fixer("iChoixMenu", 0);
        // Opens entry 0, moves to the chosen dancer with -4 or -3, then confirms; the game must
        // then be on "jeu".
        touches(-5, perso == 1 ? -4 : -3, -5);
        assertSame("jeu", ecran.sMenu);
        touches(-6);
        // The sleep gives the running game time after the pause key before the test goes on.
        Thread.sleep(400);
    }

    @BeforeClass
    public static void lancer() throws Exception {
        // ScoreInternetTest calls this too, and the null check means the MIDlet is started only
        // once per JVM.
        if (ecran == null) demarrer();
    }

    @Before
    public void retourAuMenu() throws Exception {
        // A running game is first resumed if paused and then left with -7, so the game's own exit
        // path runs before the menu is forced.
        if (ecran.sMenu == "jeu") {
            if ((Boolean) lire("bPause")) touches(-6);
            touches(-7);
        }
        ecran.sMenu = "menu";
    }

    @Test
    public void demarrageLogoIntroPuisMenu() {
        // Only the first two screens seen are checked; any others before the menu are ignored.
        assertEquals(Arrays.asList("logomp", "logojeu"), ecransVus.subList(0, 2));
        assertSame(ecran, Display.getDisplay(midlet).getCurrent());
        assertNotNull(ecran.images.get("IBackgroundMenu"));
    }

    @Test
    public void menuBoucleEtOuvreLEntreeChoisie() throws Exception {
        fixer("iChoixMenu", 0);
        touches(-1);            // 0 -> 5
        touches(-2);            // 5 -> 0
        touches('2', '8', '8'); // 5, 0, 1
        touches('5');
        assertSame("aide", ecran.sMenu);
    }

    @Test
    public void aideOptionsCreditsAffichentLeurTexteEtReviennent() throws Exception {
        // Each row holds a menu index, the screen it should open, and the start of the first
        // string painted there.
        String[][] attendus = {{"1", "aide", "When numbers arrives"}, {"3", "options", "Press the 'Valid' button"},
                {"4", "credits", "Lead developper:"}};
        for (String[] attendu : attendus) {
            fixer("iChoixMenu", Integer.parseInt(attendu[0]));
            touches(-6);
            assertSame(attendu[1], ecran.sMenu);
            dessiner();
            assertTrue(textes.toString(), textes.get(0).startsWith(attendu[2] + "@"));
            touches('0');
            assertSame("menu", ecran.sMenu);
        }
    }

    @Test
    public void tableDesScoresMontreLesSixMeilleurs() throws Exception {
        // Seven scores and three null slots; the table shows only six of them, highest first.
        ecran.sScoreArray = ecran.score.trier_score(new String[] {"30:C", "70:G", null, "10:A", "50:E", "20:B", "60:F", "40:D", null, null});
        fixer("iChoixMenu", 2);
        touches(-7);
        assertSame("score", ecran.sMenu);
        dessiner();
        List<String> attendus = new ArrayList<String>();
        String[] noms = {"G", "F", "E", "D", "C", "B"};
        for (int i = 0; i < 6; i++) {
            // Each row is drawn as name at x 27, score at width-22, then rank at x 17; row 0 thus
            // gives "G@27", "70@" plus width-22, and "1.@17".
            attendus.add(noms[i] + "@27");
            attendus.add((70 - 10 * i) + "@" + (ecran.getWidth() - 22));
            attendus.add((i + 1) + ".@17");
        }
        assertEquals(attendus, textes);
        touches(-2);
        assertSame("menu", ecran.sMenu);
    }

    @Test
    public void choixDuDanseurLanceLePremierNiveau() throws Exception {
        partieEnPause(1);
        assertEquals(1, lire("iChoixPerso"));
        assertEquals(0, ecran.iNiveau);
        assertEquals(0xE65AA0, couleur((Image) ecran.images.get("IPerso")));   // la fille
        touches(-7);
        partieEnPause(0);
        assertEquals(0x3C78DC, couleur((Image) ecran.images.get("IPerso")));   // le garçon
    }

    @Test
    public void noteJoueeMarqueEtNoteRateeFaitRater() throws Exception {
        partieEnPause(0);
        ecran.iPosNiveauChiffre = 109;          // la note 0 (un 1) entre dans la fenêtre
        touches(-6, '1');                       // reprise, puis la note
        // One correct note scores 5 here, and iTexteAAfficher ends up somewhere from 4 to 6.
        assertEquals(5, lire("iScore"));
        int texte = ecran.iTexteAAfficher;
        assertTrue("" + texte, texte >= 4 && texte <= 6);

        touches(-6);
        // A fresh 88-entry array replaces the note states, so the earlier hit on note 0 no longer
        // counts.
        fixer("iNiveauChiffreEffectue", new int[88]);
        ecran.iPosNiveauChiffre = 130;          // la note 0 vient de sortir de la fenêtre
        touches(-6);
        int[] effectue = (int[]) lire("iNiveauChiffreEffectue");
        // The miss is found by the game's own loop, not by a key, so the test polls until note 0's
        // state becomes 2.
        for (int i = 0; i < 1000 && effectue[0] != 2; i++) Thread.sleep(2);
        assertEquals(2, effectue[0]);
        assertEquals(2, ecran.iTexteAAfficher);
        assertTrue((Boolean) lire("bRate"));
        assertEquals(5, lire("iScore"));
    }

    @Test
    public void toucheFausseTardiveOuRejoueeNeMarqueRien() throws Exception {
        partieEnPause(0);
        ecran.iPosNiveauChiffre = 130;
        touches(-6, '1', -6);                   // reprise, trop tard, pause
        ecran.iPosNiveauChiffre = 115;
        touches(-6, '2', '0', -1);              // reprise : mauvais chiffre, case vide, flèche
        assertEquals(0, lire("iScore"));
        touches('1', '1');                      // la seconde fois, la note est déjà jouée
        assertEquals(5, lire("iScore"));
    }

    @Test
    public void pauseReprendreEtQuitterLaPartie() throws Exception {
        partieEnPause(0);
        ecran.iPosNiveauChiffre = 115;          // la note 0 (un 1) est dans la fenêtre
        touches('1');                           // en pause, elle ne compte pas
        assertEquals(0, lire("iScore"));
        // While paused the position must not move over 500 ms; after resuming it must have
        // advanced.
        int position = ecran.iPosNiveauChiffre;
        Thread.sleep(500);
        assertEquals(position, ecran.iPosNiveauChiffre);
        touches(-6);
        Thread.sleep(500);
        assertTrue(ecran.iPosNiveauChiffre > position);
        touches(-7);
        assertSame("menu", ecran.sMenu);
        assertNotNull(ecran.images.get("IBackgroundMenu"));
    }

    /** Met la partie, en pause, sur la dernière image de la danse avec ce score, puis la reprend. */
    static void finirLeNiveau(int points) throws Exception {
        // Values set by reflection put the dance on its last frame as described above, and -6
        // resumes so that the game reaches the end of the level.
        fixer("iScore", points);
        fixer("iPas", 61);
        fixer("iFramePerso", 3);
        touches(-6);
    }

    @Test
    public void finDeNiveauSuivantOuEcranDeFin() throws Exception {
        partieEnPause(1);
        fixer("iPas", 62);                      // la danse vient de passer sa dernière série
        dessiner();
        // With 200 points the game moves on to level 1 and iScoreTotal becomes 200; with 199 on
        // the next level it goes to ecran_fin instead, giving a total of 200 + 199 = 399.
        finirLeNiveau(200);
        for (int i = 0; i < 1000 && ecran.iNiveau != 1; i++) Thread.sleep(2);
        attendre("jeu");
        assertEquals(1, ecran.iNiveau);
        assertEquals(200, ecran.iScoreTotal);
        assertEquals(0x00283C, couleur((Image) ecran.images.get("IBackgroundHautGame0")));  // fond "02"
        touches(-6);
        Thread.sleep(400);
        finirLeNiveau(199);
        attendre("ecran_fin");
        assertEquals(399, ecran.iScoreTotal);
        dessiner();
        // The second image painted on the end screen is checked against the dancer chosen at the
        // start.
        assertEquals(0xE65AA0, couleur(imagesDessinees.get(1)));   // la fille choisie
    }

    @Test
    public void dernierNiveauMeneALEcranDeFin() throws Exception {
        partieEnPause(0);
        // Finishing level 8, even with 300 points, leads to the end screen and iNiveau returns to
        // 0.
        ecran.iNiveau = 8;
        finirLeNiveau(300);
        attendre("ecran_fin");
        assertEquals(0, ecran.iNiveau);
    }

    @Test
    public void saisieDuNomEnregistreLeScore() throws Exception {
        // Cursor on the keyboard's starting cell (6, 0) with an empty name, since the key
        // sequences below count moves from there.
        ecran.clavier.pseudo = "";
        ecran.clavier.X_select = 6;
        ecran.clavier.Y_select = 0;
        ecran.iScoreTotal = 120;
        ecran.sMenu = "ecran_fin";
        touches(-5);
        assertSame("clavier", ecran.sMenu);
        touches('6', '5', -2, -5);              // B, puis H
        touches('8', -2, -2, -4, '5');          // FIN
        assertSame("score_internet", ecran.sMenu);
        assertEquals("BH", ecran.sPseudo);
        // The score is saved as "score:name" both in the record store and in the screen's own
        // table.
        assertTrue(Arrays.asList(Score.getHighScore()).contains("120:BH"));
        assertTrue(Arrays.asList(ecran.sScoreArray).contains("120:BH"));

        ecran.sMenu = "clavier";                // la partie suivante
        dessiner();
        // The name saved before is shown again when the keyboard comes back for a later game.
        assertTrue(textes.toString(), textes.contains("PSEUDO : BH@11"));
    }

    @Test
    public void clavierResteSurSesCasesEtNeufLettresAuPlus() throws Exception {
        ecran.clavier.pseudo = "";
        ecran.clavier.X_select = 6;
        ecran.clavier.Y_select = 0;
        ecran.sMenu = "clavier";
        // Moves past the starting corner leave the cursor where it is.
        touches(-3, -1);
        assertEquals(6, ecran.clavier.X_select);
        assertEquals(0, ecran.clavier.Y_select);
        touches('6', '6', '6', '6', '6', '6', '8', '8', '8', '8');
        assertEquals(106, ecran.clavier.X_select);   // X : pas de ligne de FIN sous elle
        assertEquals(39, ecran.clavier.Y_select);
        touches(-3, -3, -3, -2, -4);
        assertEquals(46, ecran.clavier.X_select);    // FIN, dernière case
        assertEquals(52, ecran.clavier.Y_select);
        touches(-1);
        // Ten presses, but the name stops at nine letters.
        for (int i = 0; i < 10; i++) touches('5');
        assertEquals("UUUUUUUUU", ecran.clavier.pseudo);
    }

    @Test
    public void quitterTermineLeMIDlet() throws Exception {
        StreetDance quitte = midlet;
        fixer("iChoixMenu", 5);
        touches(-5);
        // Entry 5 ends the MIDlet, and demarrer then has to launch a new instance.
        assertNotSame(quitte, MIDletBridge.getCurrentMIDlet());
        demarrer();
        assertNotSame(quitte, midlet);
    }

    @Test
    public void lesScoresSurviventAuRedemarrage() throws Exception {
        // Saved before quitting, so the restarted game has to read it back from the file store
        // under the temporary home.
        Score.setHighScore(ecran.sScoreArray, "999:ROSE");
        fixer("iChoixMenu", 5);
        touches(-5);
        Score.sScoreArray = new String[10];     // ce qu'un nouveau lancement du téléphone a en mémoire
        demarrer();
        assertEquals("999:ROSE", ecran.sScoreArray[0]);
        ecran.sMenu = "score";
        dessiner();
        assertEquals("ROSE@27", textes.get(0));
    }

    @Test
    public void trierScoreDuPlusHautAuPlusBas() {
        // Sorted from the highest number before ':' to the lowest: "5:a" stays ahead of "5:c", and
        // null goes last.
        assertEquals(Arrays.asList("12:b", "5:a", "5:c", null),
                Arrays.asList(new Score().trier_score(new String[] {"5:a", null, "12:b", "5:c"})));
    }

    @Test
    public void tablePleineGardeLesDixMeilleurs() {
        String[] table = new String[10];
        // A full table running from 100:P10 down to 10:P1.
        for (int i = 0; i < 10; i++) table[i] = (100 - 10 * i) + ":P" + (10 - i);
        // Adding 110 to a full table drops the lowest entry, 10:P1, so the tenth of the ten kept
        // is 20:P2.
        String[] lue = new Score().trier_score(Score.setHighScore(table, "110:P11"));
        assertEquals("110:P11", lue[0]);
        assertEquals("100:P10", lue[1]);
        assertEquals("20:P2", lue[9]);

        String[] presqueVide = new String[10];
        presqueVide[0] = "50:A";
        Score.sScoreArray = new String[10];     // un téléphone neuf : rien de lu avant
        // Even a score of 0 enters a nearly empty table, placed after 50:A.
        lue = new Score().trier_score(Score.setHighScore(presqueVide, "0:Z"));
        assertEquals(Arrays.asList("50:A", "0:Z"), Arrays.asList(lue).subList(0, 2));
    }
}
