/*
 * Shows an on-screen letter keyboard so the player can type a pseudonym of up to nine letters and
 * then save it with the score. paint_clavier draws the keys and a selection box placed by X_select
 * and Y_select. keyPressed_clavier moves that box or acts on the key under it, and keeps a move
 * only if it lands on a real key. Choosing FIN saves the score entry through Score, switches the
 * menu and keeps the pseudonym on GameScreen for the next entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClavierEcran {

private GameScreen gameScreen;
/**
 * The order fixes each key's place: index i sits at row i/6 and column i%6, so FIN (index 26) is
 * at row 4, column 2.
 */
private String clavier[] = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "FIN" };

/**
 * These are box offsets in the keyPressed grid: X is 6+20*column, and Y is 13*row added to half
 * the screen height.
 */
int X_select = 6;
int Y_select = 0;
String pseudo = "";

public ClavierEcran(GameScreen gameScreen){
	this.pseudo = gameScreen.sPseudo;//on récupère ce qui à été saisit précédemment
this.gameScreen = gameScreen;
}

public void paint_clavier(Graphics g) {
	int X = 0;
	int Y = 0;

	g.drawImage((Image) gameScreen.images.get("IBackgroundMenu"),0,0,Graphics.TOP | Graphics.LEFT);

	//		Reset the clipping region to the entire screen area
	g.setClip(0, 0, gameScreen.getWidth(), gameScreen.getHeight());

	g.setColor(255, 255, 255);
	g.drawRect(X_select, gameScreen.getHeight()/2-3+Y_select, 17, 13);

	g.setColor(0, 0, 0);
	g.setFont(gameScreen.font);
	g.drawString("PSEUDO : " + pseudo, 11 , gameScreen.getHeight()/2-15 , Graphics.TOP | Graphics.LEFT);


	// Six labels fit in each row because X runs 20 to 120 and then wraps. Each label is centred at
	// X-5, inside the 17-pixel box that starts at the matching X_select.
	for (int i=0;i<clavier.length;i++)
	{
		X += 20;
		if (X>120) {
			X = 20;
			Y += 13;

		}
		g.drawString(clavier[i], X-5 , gameScreen.getHeight()/2+Y, Graphics.TOP | Graphics.HCENTER);

	}


}

public void keyPressed_clavier(int keyCode) {

	int X1 = X_select;
	int Y1 = Y_select;


	switch (keyCode) {
	case -3: // left
	case '4':
		X1 -= 20;

		gameScreen.serviceRepaints();
		break;

	case -4: // right
	case '6':
		X1 += 20;
		gameScreen.serviceRepaints();
		break;

	case -1: // up
	case '2':

		Y1 -= 13;
		gameScreen.serviceRepaints();
		break;

	case -2: // down
	case '8':
		Y1 += 13;
		gameScreen.serviceRepaints();
		break;
	case -5: // middle
	case -6:
	case -7:
	case '5':


		//On controle les valeurs correctes
		int X_temp = 6;
		// This rebuilds the same six-column grid to find the key under the box. FIN ends entry;
		// any other key adds its letter while the pseudonym is shorter than nine characters.
		int Y_temp = 0;
		for (int i=0;i<clavier.length;i++)
		{
			if (X_temp>111) {
				X_temp = 6;
				Y_temp += 13;
			}
			if ((X_temp == X1) && (Y_temp == Y1))
			{
				if (i==clavier.length-1) // FIN
				{


					gameScreen.sMenu="score_internet";
					// The entry is written as "score:pseudo", the form trier_score parses up to
					// the colon.
					gameScreen.sScoreArray = Score.setHighScore(gameScreen.sScoreArray, gameScreen.iScoreTotal + ":" + pseudo);
					gameScreen.sScoreArray = gameScreen.score.trier_score(gameScreen.sScoreArray);
					gameScreen.repaint();
					gameScreen.serviceRepaints();
					//On garde le pseudo pour éviter de le ressaisir ensuite
					gameScreen.sPseudo = pseudo;

				} else if (pseudo.length() < 9) { // si la place est suffisante

					pseudo += clavier[i];
				}

			}
			X_temp+=20;
		}





		break;

	}


	//On controle les valeurs correctes
	int X_temp = 6;
	// The move is accepted only if it matches a key, so moving right from FIN at (46,52) finds no
	// key and the box stays put.
	int Y_temp = 0;
	for (int i=0;i<clavier.length;i++)
	{
		if (X_temp>111) {
			X_temp = 6;
			Y_temp += 13;
		}
		if ((X_temp == X1) && (Y_temp == Y1))
		{
			X_select = X1;
			Y_select = Y1;

		}

		X_temp+=20;
	}
	gameScreen.repaint();
}


public void run_clavier() {
	// This repaints every 100 ms and never returns, so the caller blocks here.
	while (true) {
		try {

			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		gameScreen.repaint(0, 0, gameScreen.getWidth(), gameScreen.getHeight());
		 gameScreen.serviceRepaints();
	}


}




}
