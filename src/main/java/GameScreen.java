/*
 * Runs a rhythm game on a full-screen canvas. The string state sMenu decides what paint draws, how
 * keyPressed reacts and what the background loop in run does on each tick. The constructor loads a
 * splash image and the high scores, then starts run. run shows the splash, animates the intro,
 * loads the menu images and loops forever. During play, run scrolls the level's digit notes down
 * by raising iPosNiveauChiffre, marks missed notes and steps the dancer's animation. keyPressed
 * marks hit notes and adds points, and paint_game draws from the same fields. Images are fetched
 * from the images table by key, so each key must be loaded before any state that draws it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interface graphique du jeu
 */
class GameScreen extends FullCanvas implements Runnable{
    /**
     * Used only to quit the application from the main menu.
     */
    StreetDance     midlet;

    /**
     * Small system font used for the text screens and for the in-game score.
     */
    Font font    = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Row of sTexte shown in the in-game banner. keyPressed sets it to 4 to 6 on a hit, run sets
     * it on each tick, and paint_game sets it to 10 or 11 on the closing pose.
     */
    int iTexteAAfficher = 0;

    /* Gestion des scores */
    Score score = new Score();
    /**
     * In each non-null entry, paint draws the text after the first ':' in the left column and the
     * text before it right-aligned. Only entries 0 to 5 are shown.
     */
    String[] sScoreArray = new String[10];
    /**
     * Sent as the pseudo parameter of the online score request.
     */
    String sPseudo = "";

    /**
     * Stays empty while the online request is pending. Once it holds text, run shows it for 2
     * seconds, switches to the score screen and empties it again.
     */
    String sHttpConnectionResult = "";

    /* Clavier */
    ClavierEcran clavier = new ClavierEcran(this);

    /* Textes */
    // Crédits
    private String sCredits[] = {
        "Lead developper:",
        "J. Martin",
        "Lead designer:",
        "L. Bernard",
        "\"Magic Dance Floor\" is",
        "the exclusive property of",
        "Example Studio (c) 2003"};
    // Aide
    private String sAide[] = {
        "When numbers arrives",
        "inside the square,",
        "push the coorresponding",
        "button of your mobile.",
        "You must reach 200 points ",
        "to see the next level.     "};
    /**
     * Drawn on the options screen, one line every 10 pixels starting 30 pixels above the vertical
     * centre.
     */
    private String sOptions[] = {
        "Press the 'Valid' button",
        "to pause during the game."};

    /* Images */
    public Hashtable images = new Hashtable();

    /**
     * Splash image loaded in the constructor and drawn centred while sMenu is logomp. run drops
     * the reference once the intro starts.
     */
    Image ILogoMediaplazza;
    /**
     * Backdrop and the two characters of the intro animation. run loads them, draws them during
     * logojeu and nulls them before the menu images are loaded.
     */
    Image ILogoJeu;
    Image IIntroPerso;
    Image IIntroPerso1;

    // Images de fond
    public String[][] images_a_charger =  {
        {"IBackgroundBasGame00", "/img/background_dancefloor_down_a.png"},
        {"IBackgroundBasGame10", "/img/background_dancefloor_down_b.png"},
        {"IBackgroundHautGame0", "/img/background_dancefloor_top.png"},
        {"ICadre",          "/img/interface_cadre.png"},
        {"ITouches",        "/img/interface_touches.png"},
        {"IFont",           "/img/font_magic_dancefloor.png"},
        //"IPerso" sera chargé plus tard (girl/boy)
        {"IPerso",          ""},
        {"IBarre",          "/img/barre_lumiere.png"},
        {"IBackgroundBackBasGame", "/img/background_dancefloor_down_back.png"},
    };
    // Images du menu
    public String[][] images_a_charger_menu =  {
        {"IBackgroundMenu", "/img/menu_background.png"},
        {"IMenuTexte",      "/img/menu_texte.png"},
        {"IPetitesFleches",  "/img/menu_petites_fleches.png"},
        {"ISelectOff",  "/img/bgselect_off.png"},
        {"ISelectOn",   "/img/bgselect_on.png"},
        {"ISelectPerso","/img/select_perso.png"},
        {"IEcranFin",   "/img/ending_bg.png"},
        {"IPerso0",     "/img/intro_boy.png"},
        {"IPerso1",     "/img/intro_girl.png"},
        {"ILoading",    "/img/loading.png"},
    };

    /**
     * Loading progress from 0 to 70, computed as 70*i/(length-1). With 9 entries, i=4 gives 35 and
     * i=8 gives 70. The table needs at least two entries.
     */
    int iPourcentage = 0;

    /* Statuts jeu */
    // Pause
    private boolean bPause = false;
    // Son
    private boolean bHautParleur = false;
    private boolean bMusique = true;
    private boolean bVoix = false;
    private boolean bVibreur = true;

    /* Gestion de l'affichage */
    public String sMenu = "logomp";

    // Flèches du menu
    private int iFramePetitesFlechettes = 0;

    /* Gestion menu */
    private int iChoixMenu = 0;
    /**
     * 0 selects the boy sprite sheet and 1 the girl. The end screen also builds the key IPerso0 or
     * IPerso1 from this value.
     */
    private int iChoixPerso = 0;
    /**
     * The intro first moves iPerso1X from 0 to 50, one pixel per step, then moves iPersoX from 50
     * by 3 per step until it reaches at least 200.
     */
    private int iPerso1X = 0;   // Position de la jeune-fille
    private int iPersoX = 50;   // Position du jeune-homme

    private int iAnimeLogo = 0;

    // Liens entre les X et Y d'un caractere et son positionnement dans font_magic_dancefloor.png
    private int[][] iPosCaractere = {
        {0,0}, {1,0}, {2,0}, {3,0}, {4,0}, {5,0}, {6,0}, {7,0},
        {0,1}, {1,1}, {2,1}, {3,1}, {4,1}, {5,1}, {6,1}, {7,1},
        {0,2}, {1,2}, {2,2}, {3,2}, {4,2}, {5,2}, {6,2}, {7,2}};

    // Textes affichés en jeu, chaque valeur est un indice dans iPosCaractere
    private int[][] sTexte = {
        {17,18, 0,16,18},
        {},
        {13,13,14,17},
        {16, 0,18, 4},
        {23, 4,0, 7},
        {2, 13,13,10},
        {17,19,14, 4,16},
        {16, 4,0, 3,23},
        {14,0,19,17, 4},
        {10, 4,20, 4,10},
        {20,8, 2,18,13,16,23},
        {10,13,17, 4}};

    /**
     * Toggled between 0 and 1 on each game tick. paint_game builds the key IBackgroundBasGame00 or
     * IBackgroundBasGame10 from it, so the floor alternates between the two images.
     */
    int iBackgroundbasFrame = 0;

    /* Gestion des niveaux */
    private int[][] iNiveauChiffre = {
        {1,0,4,0,0,2,0,5,0,0,2,3,0,0,7,5,0,7,0,0,9,6,2,0,0,2,1,0,0,7,6,0,3,0,0,9,6,6,0,0,4,4,0,0,8,3,0,0,1,1,0,0,5,1,0,5,0,0,2,1,2,0,0,0,1,4,4,0,8,0,6,0,0,1,8,8,0,0,0,2,2,0,7,8,0,0,7,0},    // Niveau 0
        {1,2,3,0,0,2,3,4,0,4,0,9,8,0,7,5,0,7,0,0,9,6,2,0,4,5,1,0,0,7,6,0,3,0,0,9,5,6,2,8,4,1,0,3,8,3,0,0,0,1,0,5,5,1,0,4,0,0,4,5,6,0,0,1,1,4,0,9,8,0,6,0,0,1,8,5,0,0,0,2,2,0,7,2,0,0,7,0},    // Niveau 1
        {1,0,4,0,0,2,8,5,0,0,0,2,9,0,7,1,0,4,0,0,2,8,5,0,0,0,2,8,7,2,1,0,2,0,0,2,8,5,1,5,5,0,0,7,8,5,0,0,0,2,0,0,3,1,1,4,6,6,2,8,2,0,4,0,2,0,3,7,1,0,4,0,9,2,8,5,0,7,0,6,0,0,7,1,0,0,4,0},       // Niveau 2
        {1,0,4,0,0,2,8,5,0,0,0,3,0,0,7,5,0,7,0,0,9,6,2,0,0,0,1,0,0,7,6,0,3,0,0,9,5,6,2,8,4,1,0,3,8,3,0,0,0,1,0,0,5,1,0,4,0,0,2,1,8,0,0,0,1,4,0,9,8,0,6,0,0,1,8,5,0,0,0,2,2,0,7,2,0,0,7,0},      // Niveau 3
        {1,0,4,0,0,2,8,5,0,0,0,3,0,0,1,1,1,2,1,0,9,0,4,5,6,5,4,0,0,7,6,0,3,0,0,9,5,6,2,8,4,1,0,3,8,3,0,0,0,1,0,0,5,4,0,4,0,0,2,1,2,0,0,0,1,4,0,9,8,0,7,0,0,1,8,5,0,0,0,2,2,0,7,2,0,0,7,0},       // Niveau 4
        {1,0,4,0,0,2,8,5,0,4,0,3,0,0,7,5,0,7,0,0,9,6,2,0,4,5,1,0,0,7,6,0,3,0,0,9,5,6,2,8,4,1,0,3,8,3,0,0,0,1,0,5,5,1,0,4,0,0,2,1,8,0,0,1,1,4,0,9,8,0,6,0,0,1,8,5,0,0,0,2,2,0,7,2,0,0,7,0},       // Niveau 5
        {1,0,4,0,0,2,8,5,0,0,0,2,9,0,7,1,0,4,0,0,2,8,5,0,0,0,2,8,7,2,1,0,2,0,0,2,8,5,1,5,5,0,0,7,8,5,0,0,0,2,0,0,3,1,1,4,6,6,2,8,2,0,4,0,2,0,3,7,1,0,4,0,9,2,8,5,0,7,0,6,0,0,7,1,0,0,4,0},      // Niveau 6
        {1,0,4,0,0,2,8,5,0,0,0,3,0,0,7,5,0,7,0,0,9,6,2,0,0,0,1,0,0,7,6,0,3,0,0,9,5,6,2,8,4,1,0,3,8,3,0,0,0,1,0,0,5,1,0,4,0,0,2,1,8,0,0,0,1,4,0,9,8,0,6,0,0,1,8,5,0,0,0,2,2,0,7,2,0,0,7,0},     // Niveau 7
        {1,3,4,0,0,2,8,5,0,4,5,3,0,0,7,5,0,7,1,2,9,6,2,2,8,0,1,0,4,7,6,0,3,0,7,9,5,6,2,8,4,1,1,3,8,3,0,3,2,1,0,4,5,1,0,4,0,0,2,1,8,0,1,1,1,4,0,9,8,6,6,3,0,1,8,5,0,1,2,2,2,0,7,2,0,0,7,0}    // Niveau 8
    };
    /**
     * State of each note in the current level: 0 pending, 1 hit in keyPressed, 2 marked missed in
     * run. It is sized from row 0 and reallocated at game start and at each level change, so every
     * level starts at all zeros.
     */
    private int[] iNiveauChiffreEffectue;
    /**
     * Scroll offset: note j is drawn at y = iPosNiveauChiffre - 12*j. It starts at 40 and grows by
     * 3 on each game tick. With a value of 150, note 3 sits at y=114, inside the hit window.
     */
    public int iPosNiveauChiffre = 40;
    /**
     * Row of iNiveauChiffre being played. It also sets the tick delay of 160-10*iNiveau ms, so
     * level 0 waits 160 ms and level 8 waits 80 ms.
     */
    public int iNiveau = 0;

    /* Mouvements du personnage */
    // Liens entre les X et Y d'un mouvement et son positionnement dans le sprite 'boy_01.png/girl_01.png'
    private int[][] iPosFramePersonnage = {
        {0,0}, {1,0}, {2,0}, {3,0}, {4,0}, {5,0},
        {0,1}, {1,1}, {2,1}, {3,1}, {4,1}, {5,1},
        {0,2}, {1,2}, {2,2}, {3,2}, {4,2}, {5,2},
        {0,3}};

    // Séquences d'images du personnage (indices dans iPosFramePersonnage)
    private int[][] iMouvements=
    {
        {0,1,2,3,4,3,2,1},
        {2,2},
        {2,3,4,4,5,5,5,4,4,3,2},
        {2,3,4,8,8,9,9,9,8,8,4,3,2},
        {2,3,4,10,11,12,13,0,1,2},
        {2,3,4,5,7,7,7,7,7,5,4,3,2},
        {2,1,0,13,13,0,1,2},
        {2,2,2,2,2}
        ,
        {17,17,17,17}
    };
    /**
     * One row of 62 entries, each picking an iMouvements sequence; iPas walks this row. Every
     * level uses row 0, and the level ends when iPas reaches 62. The final entries pick sequence
     * 8, whose frame 17 paint_game treats as the closing pose.
     */
    private int[][] iMouvementsNiveau={
        {7,7,7,7,7,0,4,5,1,6,2,3,5,2,4,
         6,4,5,1,6,2,3,0,2,4,0,4,0,1,0,
         2,3,0,2,4,4,5,1,6,2,3,0,2,4,0,
         4,0,1,0,2,3,0,2,4,0,2,4,4,5,0,8,8}};
    /**
     * Frames of the miss animation, given as indices into iPosFramePersonnage. run advances
     * iFramePersoRate by one per tick and clears bRate after the last frame.
     */
    public int[] iMouvementRate = {2,14,15,16,2};
    private int iFramePersoRate = 0;
    private boolean bRate = false;
    private int[] iMouvementChoix = {2,1,0,1,2,3,4,3};
    /**
     * Incremented by run every 120 ms on the character screen and wrapped to 0 after the 8 entries
     * of iMouvementChoix.
     */
    private int iFramePersoChoix = 0;
    /**
     * Frame index within the current sequence iMouvements[iMouvementsNiveau[0][iPas]].
     */
    private int iFramePerso = 0;
    private int iPas = 0;   // Serie dans laquelle le personnage est
    // Score
    private int iScore = 0;
    /**
     * Sum of each finished level's iScore. It is reset at game start and sent with the online
     * score.
     */
    public int iScoreTotal = 0;

    InputStream in;

    /**
     * If the splash image fails to load, the constructor returns early: no scores are loaded and
     * the game thread never starts.
     */
    public GameScreen(StreetDance midlet){
        this.midlet = midlet;

        // Création des Images
        try{
            ILogoMediaplazza=Image.createImage("/img/logo_mediaplazza.png");
        }catch(Exception ioe){
            // Problem loading images
            System.out.println("Erreur chargement des Images");
            ioe.printStackTrace();
            return;
        }

        // Chargement des Scores
        sScoreArray = Score.getHighScore();
        // Sorted once here. The score screen then shows the first six entries in this order.
        sScoreArray = score.trier_score(sScoreArray);

        // Started last so that run sees the splash image and the scores already in place.
        new Thread(this).start();
    }

    /**
     * Negative codes are device keys, and digit keys arrive as their character codes ('5' is 53).
     * Each branch handles one value of sMenu.
     */
    public void keyPressed(int keyCode) {

        System.out.println("" + keyCode);
        
        // States are compared with ==. This matches only because sMenu is always given one of
        // these string literals, which share one instance.
        if(sMenu=="menu"){
            // MENU PRINCIPAL
            switch (keyCode) {
                // Any of these codes confirms the choice: entries 0 to 4 open a screen and entry 5
                // quits.
                case -10:
                case -7:
                case -6:
                case -5:
                case '5':
                    if(iChoixMenu==0){sMenu="menu_personnage";}
                    else if(iChoixMenu==1){sMenu="aide";}
                    else if(iChoixMenu==2){sMenu="score";}
                    else if(iChoixMenu==3){sMenu="options";}
                    else if(iChoixMenu==4){sMenu="credits";}
                    else if(iChoixMenu==5){midlet.quit();}
                    break;
                // Moves down with wrap-around, so 5 goes back to 0.
                case -2:
                case '8':
                    if(iChoixMenu==5){iChoixMenu=0;}
                    else{iChoixMenu++;}
                    break;
                // Moves up with wrap-around, so 0 goes to 5.
                case -1:
                case '2':
                    if(iChoixMenu==0){iChoixMenu=5;}
                    else{iChoixMenu--;}
                    break;
            }
        }else if(sMenu=="aide"){
            // Any key closes a text screen and returns to the main menu.
            sMenu="menu";
        }else if(sMenu=="score"){
            sMenu="menu";
        }else if(sMenu=="options"){
            sMenu="menu";
        }else if(sMenu=="credits"){
            sMenu="menu";
            
        }else if(sMenu=="menu_personnage"){
            // GESTION DES PERSONNAGES
            switch(keyCode){
                case -10:
                case -7:
                case -6:
                case -5:
                case '5':
                    // serviceRepaints forces the loading picture onto the screen before the
                    // blocking image load. That picture uses menu images, which are cleared just
                    // below.
                    sMenu = "loading";
                    repaint();serviceRepaints();
                    // While the state is vide, paint draws nothing, so no paint can look up a key
                    // that the clear has removed.
                    sMenu = "vide";
                    // Chargement Graphismes
                    images.clear();
                    System.gc();
                    iScore = 0;
                    iScoreTotal=0;
                    // Slot 6 is the IPerso entry, which has an empty path until this point. It
                    // must be filled before chargement_images or loading stops at that slot.
                    if (iChoixPerso==1){
                        images_a_charger[6][1] = "/img/girl_01.png";
                    }else{
                        images_a_charger[6][1] = "/img/boy_01.png";
                    }
                    // A fresh all-zero note state for the first level.
                    iNiveauChiffreEffectue = new int[iNiveauChiffre[0].length];
                    // chargement_images loads only into an empty table, which is why the table is
                    // cleared above.
                    chargement_images(images_a_charger);
                    sMenu = "jeu";
                    repaint();
                    break;
                // Right-hand keys select character 1 and left-hand keys character 0. The choice is
                // only redrawn on the next tick of run.
                case -4:
                case -2:
                case '6':
                    iChoixPerso = 1;
                    break;
                case -3:
                case -1:
                case '4':
                    iChoixPerso = 0;
                    break;

                default:
                    break;
            }
        }else if(sMenu=="ecran_fin"){
            // Any key leaves the end screen for the on-screen keyboard.
            sMenu="clavier";
        }else if(sMenu=="clavier"){
            clavier.keyPressed_clavier(keyCode);
        }else if(sMenu=="score_internet"){
            // SCORE
            switch(keyCode){
                case -6:
                case -3:
                        // The query starts with the total score. For example, a total of 450,
                        // pseudo abc and level 0 give 450&pseudo=abc&niveau=0&mob=series40. The
                        // request runs on its own thread so this handler returns at once.
                        new Thread(new HTTPConnection(this, "" + iScoreTotal + "&pseudo=" + sPseudo + "&niveau=" + iNiveau + "&mob=series40")).start();
                        sMenu="score_internet1";
                    break;
                case -7:
                case -4:
                    // Declining skips the upload and shows the local scores.
                    sMenu="score";
                    break;
            }
            repaint();
        }else if(sMenu=="jeu"){
            // EN JEU
            if (keyCode == -6){
                // Toggles pause. While paused, run neither scrolls nor advances the game, and hits
                // are refused below.
                if (bPause) {
                    bPause =false;
                }else{
                    bPause = true;
                }
            }else if(keyCode == -7){
                // Menu Principal
                System.out.println("Jeu terminé !!!");
                // Leaving the game resets the animation and the scroll and reloads the menu
                // images. iScore is only cleared at the next game start. The hit loop below still
                // runs, but a negative code minus 48 never equals a stored digit.
                iFramePerso = 0;
                iPas = 0;
                iPosNiveauChiffre = 40;
                sMenu = "vide";
                images.clear();
                chargement_images(images_a_charger_menu);
                iNiveau = 0;
                sMenu = "menu";
            }
            // The hit window is y between 105 and 128, exclusive. With iPosNiveauChiffre at 150,
            // notes 2 (y=126) and 3 (y=114) are inside it, but note 4 (y=102) is not. At 3 pixels
            // per tick, a note stays in the window for about seven ticks.
            for (int j = 0; j < iNiveauChiffre[iNiveau].length; j++){
                if((iPosNiveauChiffre-j*12)>105 && (iPosNiveauChiffre-j*12)<128){
                    // Digit keys report their character code, so subtracting 48 turns '7' (55)
                    // into 7, the digit stored in the level row. A 0 slot is never a note, and a
                    // note already marked 1 or 2 cannot score again. Nothing scores during a pause.
                    if(!bPause && iNiveauChiffre[iNiveau][j] != 0 && iNiveauChiffreEffectue[j] == 0 && iNiveauChiffre[iNiveau][j]==(keyCode-48)){
                        // Math.abs(nextInt())%3 gives 0 to 2, so the banner shows one of rows 4, 5
                        // or 6.
                        Random r = new Random();
                        iTexteAAfficher = 4 + Math.abs(r.nextInt())%3;
                        // Marking the note 1 stops it from scoring twice and keeps run from
                        // counting it as missed.
                        iNiveauChiffreEffectue[j] = 1;
                        System.out.println("Touche APPUYE: " + iNiveauChiffre[iNiveau][j] + ":" + iTexteAAfficher);
                        // Five points per hit, so reaching the 200 points needed to pass a level
                        // takes 40 hits.
                        iScore += 5;
                        repaint();
                        // Returning here lets one press score at most one note, even when two
                        // notes with the same digit are in the window.
                        return;
                    }
                }
            }
        }

    }

    /**
     * Key releases are ignored; every action happens on press.
     */
    public void keyReleased(int keyCode) {}

    /**
     * While the state is vide, nothing is drawn. The loaders set that state while the images table
     * is being changed.
     */
    public void paint(Graphics g) {
        if(sMenu!="vide"){
            if(sMenu=="loading"){
                // The loading screen redraws the selection screen with the chosen side lit and
                // places the loading image over that side.
                if(iChoixPerso==0){
                    g.drawImage((Image)images.get("ISelectOn"), 0, 0, Graphics.TOP|Graphics.LEFT);
                        g.drawImage((Image)images.get("ISelectOff"), 64, 0, Graphics.TOP|Graphics.LEFT);
                        g.setClip(18,81,34,44);g.drawImage((Image)images.get("ISelectPerso"), -50,81, Graphics.TOP|Graphics.LEFT);
                        g.setClip(0,0, getWidth(), getHeight());    // Remettre le 'g.setClip' à sa taille normal apres avoir limité l'affichage
                    g.drawImage((Image)images.get("ILoading"), 7,52,Graphics.TOP|Graphics.LEFT);
                }else{
                    g.drawImage((Image)images.get("ISelectOff"), 0, 0, Graphics.TOP|Graphics.LEFT);
                        g.drawImage((Image)images.get("ISelectOn"), 64, 0, Graphics.TOP|Graphics.LEFT);
                        g.setClip(82,81,34,44);g.drawImage((Image)images.get("ISelectPerso"), -20,81, Graphics.TOP|Graphics.LEFT);
                        g.setClip(0,0, getWidth(), getHeight());    // Remettre le 'g.setClip' à sa taille normal apres avoir limité l'affichage
                    g.drawImage((Image)images.get("ILoading"), 71,52,Graphics.TOP|Graphics.LEFT);
                }
            }else if(sMenu=="logomp"){
                g.setClip(0,0,getWidth(),getHeight());
                // Uses a full-screen clip and draws the splash centred on both axes.
                g.drawImage(ILogoMediaplazza, getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
            
            }else if(sMenu=="logojeu"){
                g.drawImage(ILogoJeu, 0, 0, Graphics.TOP|Graphics.LEFT);
                    // Both characters are anchored by their bottom-right corner. With screen width
                    // W, the girl's edge moves from W+50 to W as iPerso1X goes from 0 to 50. The
                    // boy's edge then moves from W+100 to W-50 as iPersoX goes from 50 to 200.
                    g.drawImage(IIntroPerso, getWidth()-50+200-iPersoX, getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
                    g.drawImage(IIntroPerso1, getWidth()+50-iPerso1X, getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
                
            }else if(sMenu=="menu"){
                g.drawImage((Image)images.get("IBackgroundMenu"), 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage((Image)images.get("IMenuTexte"), getWidth()/2, getHeight()/2+25, Graphics.VCENTER|Graphics.HCENTER);
                    // Each arrow is an 11x9 clip on the row of the current entry, at y =
                    // 53+13*iChoixMenu, so entry 2 is at y=79. The left arrow shows cells 0 to 2
                    // of the strip and the right arrow cells 3 to 5.
                    g.setClip(30,53+iChoixMenu*13,11,9);g.drawImage((Image)images.get("IPetitesFleches"), 30-11*iFramePetitesFlechettes, 53+iChoixMenu*13, Graphics.TOP|Graphics.LEFT);
                    g.setClip(90,53+iChoixMenu*13,11,9);g.drawImage((Image)images.get("IPetitesFleches"), 90-11*(iFramePetitesFlechettes+3), 53+iChoixMenu*13, Graphics.TOP|Graphics.LEFT);

            }else if(sMenu=="menu_personnage"){
                // Each portrait is a 34x44 clip window at x=18 or x=82. Shifting ISelectPerso
                // chooses which part of the sheet shows in each window.
                if(iChoixPerso==0){
                    g.drawImage((Image)images.get("ISelectOn"), 0, 0, Graphics.TOP|Graphics.LEFT);
                        g.drawImage((Image)images.get("ISelectOff"), 64, 0, Graphics.TOP|Graphics.LEFT);
                        g.setClip(18,81,34,44);g.drawImage((Image)images.get("ISelectPerso"), -50,81, Graphics.TOP|Graphics.LEFT);
                        g.setClip(82,81,34,44);g.drawImage((Image)images.get("ISelectPerso"), 82,81, Graphics.TOP|Graphics.LEFT); // 82 = 2*34 + 14
                }else{
                    g.drawImage((Image)images.get("ISelectOff"), 0, 0, Graphics.TOP|Graphics.LEFT);
                        g.drawImage((Image)images.get("ISelectOn"), 64, 0, Graphics.TOP|Graphics.LEFT);
                        g.setClip(82,81,34,44);g.drawImage((Image)images.get("ISelectPerso"), -20,81, Graphics.TOP|Graphics.LEFT);
                        g.setClip(18,81,34,44);g.drawImage((Image)images.get("ISelectPerso"), -16,81, Graphics.TOP|Graphics.LEFT);
                }

            }else if(sMenu=="aide"){
                g.drawImage((Image)images.get("IBackgroundMenu"), 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.setFont(font);
                    g.setColor(0,0,0);
                    // One line every 10 pixels, starting 30 pixels above the vertical centre.
                    for(int i = 0; i < sAide.length; i++){
                        g.drawString(sAide[i], getWidth()/2, getHeight()/2-30+i*10, Graphics.TOP|Graphics.HCENTER);
                    }

            }else if(sMenu=="score"){
                g.drawImage((Image)images.get("IBackgroundMenu"), 0, 0, Graphics.TOP|Graphics.LEFT);
                    // Six rows, 11 pixels apart. The rank number is drawn even for a null entry.
                    // Each non-null entry must contain ':' for the substrings to work.
                    for(int i = 0; i < 6; i++){
                        if(sScoreArray[i]!=null){
                            g.drawString(sScoreArray[i].substring(sScoreArray[i].indexOf(":")+1), 27, getHeight()/2-30+i*11, Graphics.TOP|Graphics.LEFT);
                            g.drawString(sScoreArray[i].substring(0,sScoreArray[i].indexOf(":")), getWidth()-22, getHeight()/2-30+i*11, Graphics.TOP|Graphics.RIGHT);
                        }
                        g.drawString("" + (i+1) + ".", 17, getHeight()/2-30+i*11, Graphics.TOP|Graphics.LEFT);
                    }

            }else if(sMenu=="clavier"){
                clavier.paint_clavier(g);

            }else if(sMenu=="score_internet"){
                    g.drawImage((Image)images.get("IBackgroundMenu"), 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.setFont(font);
                    g.drawString("Enregistrer ton score", getWidth()/2, getHeight()/2-30, Graphics.TOP|Graphics.HCENTER);
                    g.drawString("dans le TOP MONDIAL", getWidth()/2, getHeight()/2-15, Graphics.TOP|Graphics.HCENTER);
                    g.drawString("sur Internet ?", getWidth()/2, getHeight()/2, Graphics.TOP|Graphics.HCENTER);
                    g.drawString("OUI", 20, getHeight()-30, Graphics.BOTTOM|Graphics.LEFT);
                    g.drawString("NON", getWidth()-20, getHeight()-30, Graphics.BOTTOM|Graphics.RIGHT);

            }else if(sMenu=="score_internet1"){
                g.drawImage((Image)images.get("IBackgroundMenu"), 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.setFont(font);
                    g.setColor(0,0,0);
                    g.drawString("Veuillez patienter...", getWidth()/2, getHeight()/2-15, Graphics.TOP|Graphics.HCENTER);
                    // Shows the request result next to the wait message once it is set.
                    g.drawString("" + sHttpConnectionResult, getWidth()/2, getHeight()/2, Graphics.TOP|Graphics.HCENTER);

            }else if(sMenu=="options"){
                g.drawImage((Image)images.get("IBackgroundMenu"), 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.setFont(font);
                    g.setColor(0,0,0);
                    for(int i = 0; i < sOptions.length; i++){
                        g.drawString(sOptions[i], getWidth()/2, getHeight()/2-30+i*10, Graphics.TOP|Graphics.HCENTER);
                    }

            }else if(sMenu=="credits"){
                g.drawImage((Image)images.get("IBackgroundMenu"), 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.setFont(font);
                    g.setColor(0,0,0);
                    for(int i = 0; i < sCredits.length; i++){
                        g.drawString(sCredits[i], getWidth()/2, getHeight()/2-30+i*10, Graphics.TOP|Graphics.HCENTER);
                    }

            }else if(sMenu=="ecran_fin"){
                g.drawImage((Image)images.get("IEcranFin"), 0, 0, Graphics.TOP|Graphics.LEFT);
                    // The key IPerso0 or IPerso1 comes from the menu table, which is reloaded
                    // before the game switches to the end screen.
                    g.drawImage((Image)images.get("IPerso" + iChoixPerso), getWidth()/2, getHeight(), Graphics.BOTTOM|Graphics.HCENTER);
            
            }else if(sMenu=="jeu"){
                paint_game(g);
            }
        }
    }

    /**
     * Draws the playfield in layers: backgrounds, dancer, guide bars, notes, banner text and
     * score. A clip rectangle is set before each layer, and each layer cuts a cell out of a sprite
     * strip by offsetting the image.
     */
    public void paint_game(Graphics g) {
        // AFFICHAGE DE FOND
        g.drawImage((Image)images.get("IBackgroundHautGame0"), 0, 0, Graphics.TOP|Graphics.LEFT);
        // The lower floor starts right under the top image, using the top image's height as its y.
        g.drawImage((Image)images.get("IBackgroundBasGame" + iBackgroundbasFrame + "0"), 0, ((Image)images.get("IBackgroundHautGame0")).getHeight(), Graphics.TOP|Graphics.LEFT);
        g.drawImage((Image)images.get("IBackgroundBackBasGame"), 0, getHeight()-1, Graphics.BOTTOM|Graphics.LEFT);

        /* AFFICHAGE DE TOUT LE RESTE */

        // Animation du personnage
        g.setClip(16,69,48,48);    // Personnage
            // While bRate is set, the miss animation replaces the dance sequence.
            if (!bRate){
                // Paint can run just after the game thread moves iPas past the last sequence and
                // before it sets iPas back to 0; that moment shows sequence 0.
                int i = iMouvements[iMouvementsNiveau[0][iPas%iMouvementsNiveau[0].length]][iFramePerso];
                // Frame 17 appears only in sequence 8, the closing pose. Below 200 points, frame 6
                // and banner row 11 are shown instead; otherwise row 10 is shown. This value
                // replaces the one run set for this frame only.
                if(i==17&&iScore<200){
                    i=6;
                    iTexteAAfficher = 11;
                }else if(i==17&&iScore>=200){
                    iTexteAAfficher = 10;
                }
                // Cells are 48x48, and the sheet is shifted so that cell (column, row) lands on
                // the clip at (16,69). Frame 8 maps to {2,1}, giving x=16-96=-80 and y=69-48=21.
                g.drawImage((Image)images.get("IPerso"), 16-48*iPosFramePersonnage[i][0], 69-48*iPosFramePersonnage[i][1], Graphics.TOP|Graphics.LEFT);
            }else{
                g.drawImage((Image)images.get("IPerso"), 16-48*iPosFramePersonnage[iMouvementRate[iFramePersoRate]][0], 69-48*iPosFramePersonnage[iMouvementRate[iFramePersoRate]][1], Graphics.TOP|Graphics.LEFT);
            }

        // Barres permettant de suivre les flèches
        g.setClip(105,0,4,128);
            // The two bars at x=105 and x=122 border the note column, which runs from x=110 to
            // x=120.
            g.drawImage((Image)images.get("IBarre"), 105, 0, Graphics.TOP|Graphics.LEFT);
        g.setClip(122,0,4,128);
            g.drawImage((Image)images.get("IBarre"), 122, 0, Graphics.TOP|Graphics.LEFT);

        // Touches a appuyer
        for (int j = 0; j < iNiveauChiffre[iNiveau].length; j++){
            // Only notes with y between -10 and 220 are drawn. Digit d selects strip cell d-1, so
            // digit 3 is drawn at x=110-22=88. A rest (0) lands at x=121, outside the 11-pixel
            // clip, so nothing shows.
            if((iPosNiveauChiffre-j*12)>-10 && (iPosNiveauChiffre-j*12)<220){
                g.setClip(110,0,11,128);
                g.drawImage((Image)images.get("ITouches"), 110-(iNiveauChiffre[iNiveau][j]-1)*11, (iPosNiveauChiffre-j*12), Graphics.TOP|Graphics.LEFT);
            }
        }

        // PHRASES//
        g.setClip(0,0,128,128);
            // While paused, banner row 8 replaces the current text.
            g.drawImage((Image)images.get("ICadre"), 72, 105, Graphics.TOP|Graphics.LEFT);
            if (bPause){
                for(int i = 0; i < sTexte[8].length; i++){
                    // Each character is a 16x16 font cell placed 16 pixels after the previous one,
                    // starting at x=10. Index 17 maps to {1,2}, so the font image is shifted left
                    // by 16 and up by 32. Row 1 is empty and draws nothing.
                    g.setClip(10+i*16,40,16,16);
                    g.drawImage((Image)images.get("IFont"), 10+i*16-iPosCaractere[sTexte[8][i]][0]*16, 40-iPosCaractere[sTexte[8][i]][1]*16, Graphics.TOP|Graphics.LEFT);
                }
            }else{
                for(int i = 0; i < sTexte[iTexteAAfficher].length; i++){
                    g.setClip(10+i*16,40,16,16);
                    g.drawImage((Image)images.get("IFont"), 10+i*16-iPosCaractere[sTexte[iTexteAAfficher][i]][0]*16, 40-iPosCaractere[sTexte[iTexteAAfficher][i]][1]*16, Graphics.TOP|Graphics.LEFT);
                }
            }

        // SCORE //
        g.setClip(0,0,80,20);
            // The points of the current level, in white, within an 80x20 clip.
            g.setFont(font);
            g.setColor(255,255,255);
            g.drawString(iScore + " points", 3, 3, Graphics.TOP|Graphics.LEFT);

        // Haut parleur
        if(bHautParleur){
            g.setClip(0,0,176,208);
                g.drawImage((Image)images.get("IMute"), 2 , getHeight()-2 , Graphics.BOTTOM|Graphics.LEFT);
        }
    }

    /**
     * Loads each entry's image under its key, but only into an empty table, so callers clear it
     * first. A failing entry stops the loop: earlier images stay in the table and the later keys
     * are missing.
     */
    private void chargement_images(String[][] images_a_charger){
        System.gc();System.out.println("Debut chargement: " + Runtime.getRuntime().freeMemory());
        if (images.isEmpty()){
            try {
                for(int i = 0; i < images_a_charger.length; i++){
                    System.gc();
                    System.out.println("Chargement de: " + images_a_charger[i][1]);
                    images.put(images_a_charger[i][0], Image.createImage(images_a_charger[i][1]));
                    System.out.println(images_a_charger[i][1] + ": " + Runtime.getRuntime().freeMemory());
                    repaint();
                    // Pourcentage
                    iPourcentage = (70*i)/(images_a_charger.length-1);
                }
            }catch(Exception ioe){
                // Problem loading images
                System.out.println("Erreur chargement des Images");
                ioe.printStackTrace();
                return;
            }
            System.out.println("Fin chargement: " + Runtime.getRuntime().freeMemory());
        }
    }
    /**
     * Puts one image under a key. On failure the key stays absent, and at a level change it has
     * already been removed.
     */
    private void chargement_image(String nom, String fichier){
        try {
            images.put(nom, Image.createImage(fichier));
        } catch(Exception ioe){
            // Problem loading images
            System.out.println("Erreur chargement des Images");
            ioe.printStackTrace();
            return;
        }
    }
    private void chargement_musique(){
        int iNiveauTemp = iNiveau;
        if (iNiveau==3||iNiveau==6||iNiveau==9){
            iNiveauTemp = 0;
        }if (iNiveau==4||iNiveau==7||iNiveau==10){
            iNiveauTemp = 1;
        }if (iNiveau==5||iNiveau==8||iNiveau==11){
            iNiveauTemp = 2;
        }

    }
    /**
     * Keeps the splash up for 2 seconds, plays the intro, loads the menu, then runs one branch per
     * tick forever according to sMenu.
     */
    public void run(){
        System.out.println("Demarrage du jeu: " + Runtime.getRuntime().freeMemory());
        try {
            repaint();
            Thread.sleep(2000);
        } catch (InterruptedException ex) {}
        
        // Création des Images Menu
        try{
            // The menu background also serves as the intro backdrop. If any intro image fails to
            // load, run ends here, and the intro, the menu and the game loop never start.
            ILogoJeu=Image.createImage("/img/menu_background.png");
            IIntroPerso=Image.createImage("/img/intro_boy.png");
            IIntroPerso1=Image.createImage("/img/intro_girl.png");
        }catch(Exception ioe){
            // Problem loading images
            System.out.println("Erreur chargement des Images");
            ioe.printStackTrace();
            return;
        }
        sMenu="logojeu";
        repaint();
        // Animation logojeu
        ILogoMediaplazza = null;
        boolean bEcranJeu = true;
        while(bEcranJeu){
            // The girl slides in first, in 50 one-pixel steps. The boy then moves 3 pixels a step
            // from 50 until at least 200, which takes 50 steps. With 30 ms sleeps the intro lasts
            // about 3 seconds plus repaint time.
            if(iPerso1X==50){
                iPersoX+=3;
            }else{
                iPerso1X++;
            }
            if(iPersoX>=200){
                bEcranJeu=false;
            }
            repaint();
            try {
                Thread.sleep(30);
            } catch (InterruptedException ex) {}
        }
        // The state is set to vide before the intro images are nulled and the menu loaded, so
        // paint neither draws a null image nor looks up a missing key.
        sMenu = "vide";
        ILogoJeu=null;
        IIntroPerso=null;
        IIntroPerso1=null;
        chargement_images(images_a_charger_menu);
        sMenu="menu";
        repaint();

        // Each branch sleeps and then repaints. An interrupted sleep only shortens that tick.
        while(true){
            try{
                // The game advances only while playing and not paused. A paused game falls through
                // to the final branch, which keeps repainting.
                if(sMenu=="jeu"&&(!bPause)){
                    // Fond partie bas animé
                    if (iBackgroundbasFrame==0){iBackgroundbasFrame=1;}else{iBackgroundbasFrame=0;}

                    // Mouvement du personnage
                    int iTexteAAfficher_temp = 1;
                    // Advances the miss animation one frame per tick. After the last index (4),
                    // bRate is cleared.
                    if(bRate){
                        if(iFramePersoRate<(iMouvementRate.length-1)){iFramePersoRate++;}
                        else{bRate = false;}
                    }for(int j = 0; j < iNiveauChiffre[iNiveau].length; j++){
                        // -----PAS BIEN APPUYE ?!-----
                        if((iPosNiveauChiffre-j*12)>105 && (iPosNiveauChiffre-j*12)<128){
                            // If a note in the hit window has already been hit, the text chosen by
                            // keyPressed stays; otherwise the banner falls back to the empty row
                            // 1.
                            if(iNiveauChiffre[iNiveau][j] != 0 && iNiveauChiffreEffectue[j] == 1){
                                iTexteAAfficher_temp = iTexteAAfficher;
                            }
                        }
                        // A pending note between y=128 and 138 is counted as missed, which covers
                        // about three ticks. Only the first of those ticks restarts the miss
                        // animation, because the note already holds 2 on the later ticks.
                        if((iPosNiveauChiffre-j*12)>128 && (iPosNiveauChiffre-j*12)<138){
                            if(iNiveauChiffre[iNiveau][j] != 0 && iNiveauChiffreEffectue[j] != 1){
                                if(iNiveauChiffreEffectue[j] != 2){iFramePersoRate = 0;}
                                System.out.println("Touche pas appuye: " + iNiveauChiffre[iNiveau][j]);
                                iTexteAAfficher_temp = 2;
                                iNiveauChiffreEffectue[j] = 2;
                                bRate = true;
                            }
                        }
                    }
                    iTexteAAfficher = iTexteAAfficher_temp;

                    // Animation texte défilant
                    if(iPosNiveauChiffre<75){
                        // The opening texts override hit and miss texts by position. From 40, the
                        // values 40 to 73 show row 9, 76 and 79 show row 1, and 82 to 88 show row
                        // 0.
                        iTexteAAfficher = 9;
                    }else if(iPosNiveauChiffre<80){
                        iTexteAAfficher = 1;
                    }else if(iPosNiveauChiffre<90){
                        iTexteAAfficher = 0;
                    }

                    // After the last frame of the current sequence, the next entry of
                    // iMouvementsNiveau starts. iPas is always below 62 at this point, because the
                    // level-end check below resets it in the same tick it reaches 62.
                    if(iFramePerso>=iMouvements[iMouvementsNiveau[0][iPas]].length-1){iFramePerso=0;iPas++;}
                    else{iFramePerso++;}    // +1 a chaque frame

                    // Fin du niveau
                    if(iPas == iMouvementsNiveau[0].length){
                        // Each level restarts the scroll at 40 and the dance from its first
                        // sequence.
                        iFramePerso=0;
                        iPas=0;
                        iPosNiveauChiffre = 40;
                        // Below 200 points the run ends. After the last row (level 8) it also
                        // ends. In both cases the menu images are reloaded and the end screen is
                        // shown.
                        if(iScore<200){
                            // Retourner au Menu
                            System.out.println("Jeu terminé !!!");
                            sMenu = "vide";
                            images.clear();
                            chargement_images(images_a_charger_menu);
                            iNiveau = 0;
                            sMenu = "ecran_fin";
                        }else if(iNiveau==iNiveauChiffre.length-1){
                            System.out.println("Jeu terminé !!!");
                            sMenu = "vide";
                            images.clear();
                            chargement_images(images_a_charger_menu);
                            iNiveau = 0;
                            sMenu = "ecran_fin";
                        }else{
                            sMenu = "vide";
                            // Next level: the note states are reset and the backgrounds are
                            // swapped.
                            iNiveau++;
                            iNiveauChiffreEffectue = new int[iNiveauChiffre[0].length];
                            // MUSIQUE DE FOND
                            chargement_musique();
                            
                            // Images de fond
                            // Effacer celles en cours
                            images.remove("IBackgroundBasGame00");
                            // The old backgrounds are removed and collected before the new ones
                            // load, so both sets are never in memory together.
                            images.remove("IBackgroundBasGame10");
                            images.remove("IBackgroundHautGame0");
                            images.remove("IBackgroundBackBasGame");
                            System.gc();
                            // Charger les nouvelles images de fond
                            if (iNiveau == 0 || iNiveau == 2 || iNiveau == 4 || iNiveau == 6 || iNiveau == 8 || iNiveau == 10){
                                chargement_image("IBackgroundBasGame00", "/img/background_dancefloor_down_a.png");
                                chargement_image("IBackgroundBasGame10", "/img/background_dancefloor_down_b.png");
                                chargement_image("IBackgroundHautGame0", "/img/background_dancefloor_top.png");
                                chargement_image("IBackgroundBackBasGame", "/img/background_dancefloor_down_back.png");
                            }else{
                                chargement_image("IBackgroundBasGame00", "/img/background_dancefloor_02_down_a.png");
                                chargement_image("IBackgroundBasGame10", "/img/background_dancefloor_02_down_b.png");
                                chargement_image("IBackgroundHautGame0", "/img/background_dancefloor_02_top.png");
                                chargement_image("IBackgroundBackBasGame", "/img/background_dancefloor_02_back.png");
                            }
                            sMenu = "jeu";
                        }
                        // Every finished level adds to the total, including a failed one. For
                        // example, 250 points and then 180 give 430 before the end screen.
                        iScoreTotal+=iScore;
                        iScore = 0;
                    }
                    // Notes move 3 pixels per tick, then the thread waits 160-10*iNiveau ms.
                    iPosNiveauChiffre += 3;
                    // Vitesse de défilement des touches
                    Thread.sleep(160-(iNiveau*10));

                    repaint();
                }else if(sMenu=="menu"){
                    // Animation flèches
                    if(iFramePetitesFlechettes==2){iFramePetitesFlechettes=0;}else{iFramePetitesFlechettes++;}
                    // The arrows cycle through three frames, one every 80 ms.
                    Thread.sleep(80);
                    repaint();
                }else if(sMenu=="menu_personnage"){
                    // Steps through the 8 entries of iMouvementChoix, one every 120 ms.
                    iFramePersoChoix++;
                    if(iFramePersoChoix==iMouvementChoix.length){iFramePersoChoix=0;}
                    Thread.sleep(120);
                    repaint();
                }else if(sMenu=="score_internet1" && sHttpConnectionResult!=""){
                    Thread.sleep(2000);
                    sMenu="score";
                    sHttpConnectionResult="";
                }else{
                    // Every other state, including a paused game, is repainted every 50 ms.
                    Thread.sleep(50);
                    repaint();
                }


            } catch (InterruptedException ex) {}
        }

    }
}
