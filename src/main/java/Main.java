import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

 	public static Main instance;
 	private l game;
 	
 	public void startApp() {
 	}
 	
 	public void pauseApp() {
 		// game stays null until initApp runs; pausing before then changes nothing.
 		if (game != null) {
 			l.b_11 = true;
 		}
 	}
 	
 	public void destroyApp(boolean unconditional) {
 		l.a_4(0);
 		l.c_3 = false;
 	}
 	
 	public void initApp() {
 		instance = this;
 		game = new l(this);
 	}
 	
 }
