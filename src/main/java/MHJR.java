/*
 * MIDlet entry point that loads shared assets, then drives the game through a stage loop on its
 * own thread. The constructor shows a loading form and fills GameEngine's images and objectData;
 * startApp starts run(), which dispatches on the static stage. Each stage builds a GameScreen,
 * runLoader runs it on a separate thread until it ends and returns its result code, and that code
 * selects the next stage. loadLevel reloads level images and leaves tileImage for the next screen,
 * after which it is dropped.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MHJR extends MIDlet implements Runnable {
   static Random random = new Random();
   private Thread gameThread;
   private static Display display;
   public static MHJR instance;
   public static Form form;
   int spawnId;
   public static int stage;
   GameScreen loader;
   short[] tileImage;

   public MHJR() {
      instance = this;
      GameEngine.appendFooter();
      form = new Form("");
      form.append("\n\n   " + GameEngine.texts[1]);
      Display.getDisplay(this).setCurrent(form);
      GameEngine.loadIndex("res-head.bin");
      // These loads run in the constructor, before startApp starts the game thread, so run() and
      // the screens find the images and objectData, which LevelMap's spawn methods read, already
      // in place.
      GameEngine.spritePixels = GameEngine.loadImage("stat", true);

      GameEngine.playerPixels = GameEngine.loadTiledImage("moor", 84, 110, 12, 22, true);

      GameEngine.iconPixels = GameEngine.loadImage("head", false);

      GameEngine.objectData = GameEngine.loadBytes("obj");

      GameEngine.loadFrames();
   }

   public void startApp() {
      display = Display.getDisplay(this);
      // Called again on each resume: the game thread started by the first call runs on.
      if(gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }
   }

   /**
    * destroyApp is called by hand because notifyDestroyed only reports the MIDlet as destroyed.
    */
   void exitGame() {
      this.destroyApp(false);
      this.notifyDestroyed();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   // Runs the screen on its own thread, waits for it to finish and returns its result code.
   private int runLoader(GameScreen screen) {
      Display.getDisplay(this).setCurrent(form);
      Thread loaderThread;
      (loaderThread = new Thread(screen)).start();
      // Spins without sleeping until the screen thread ends, so the calling thread stays busy that
      // whole time.
      while(loaderThread.isAlive()) {
      }

      Display.getDisplay(this).setCurrent(form);
      int result = screen.getResult();
      screen.releaseResources();

      for(int i = 0; i < 30; ++i) {
         System.gc();
      }

      return result;
   }

   public void run() {
      this.spawnId = 0;
      Display.getDisplay(this).setCurrent(form);

      GameEngine.wrapTexts();
      GameEngine.resetState();
      GameEngine.loadProgress();
      GameEngine.loadSounds();
      boolean running = true;
      stage = 0;

      // The nested loops never end on their own: the only way out is the return once running is
      // false, which follows exitGame in stages 1 and 3.
      while(running) {
         while(true) {
            while(true) {
               while(true) {
                  if(!running) {
                     return;
                  }

                  switch(stage) {
                  // Stage 0 runs once; its result is ignored and stage 1 follows.
                  case 0:
                     this.runLoader(new GameScreen(this, Display.getDisplay(this), false, 0, 0, true, 0, null, true));

                     System.gc();
                     ++stage;
                     break;
                  case 1:
                  case 3:
                     for(int i = 0; i < 50; ++i) {
                        System.gc();
                     }

                     // Stages 1 and 3 build the same kind of screen, passing stage itself; result
                     // -1 goes on to play in stage 2, and any other result ends the MIDlet.
                     int result = this.runLoader(new GameScreen(this, Display.getDisplay(this), true, 0, stage, false, 0, this.tileImage, false));

                     System.gc();
                     this.tileImage = null;
                     this.spawnId = 0;
                     if(result == -1) {
                        stage = 2;
                     } else {
                        running = false;
                        this.exitGame();
                     }
                     break;
                  case 2:
                     GameEngine.loadProgress();
                     this.loadLevel();
                     // spawnId is passed to this screen once, then reset to 0.
                     result = this.runLoader(new GameScreen(this, Display.getDisplay(this), false, GameEngine.stageIndex, 0, false, this.spawnId, this.tileImage, false));
                     System.gc();
                     this.spawnId = 0;
                     this.tileImage = null;
                     System.gc();
                     // -1 and -2 both return to stage 1 with progress saved; -3 goes to stage 4
                     // without saving.
                     if(result == -1) {
                        stage = 1;
                        GameEngine.saveProgress();
                     } else if(result == -2) {
                        stage = 1;
                        GameEngine.saveProgress();
                     } else if(result == -3) {
                        stage = 4;
                     } else if(result == -4) {
                        // -4 saves 3 respawns and replays the same level.
                        GameEngine.respawns = 3;
                        stage = 2;
                        GameEngine.saveProgress();
                     } else {
                        // Any other result counts as finishing the level. Progress moves on only
                        // when the level played is the furthest reached: stageIndex 5 with
                        // saveSlot 5 makes both 6, while replaying level 3 with saveSlot 5 changes
                        // neither.
                        if(GameEngine.stageIndex == GameEngine.saveSlot) {
                           ++GameEngine.stageIndex;
                           GameEngine.saveSlot = GameEngine.stageIndex;
                        }

                        GameEngine.saveProgress();
                        stage = 3;
                     }
                     break;
                  case 4:
                     // Stage 4 runs with ammo zeroed and restores stageIndex and ammo afterwards.
                     // -1 goes to stage 2 with spawnId 1, -2 to stage 1, and any other result runs
                     // stage 4 again.
                     int savedStage = GameEngine.stageIndex;
                     int savedAmmo = GameEngine.ammo;
                     GameEngine.ammo = 0;
                     this.loadLevel();
                     result = this.runLoader(new GameScreen(this, Display.getDisplay(this), false, 0, 0, true, 0, this.tileImage, false));
                     this.tileImage = null;
                     GameEngine.stageIndex = savedStage;
                     GameEngine.ammo = savedAmmo;
                     if(result == -1) {
                        stage = 2;
                        GameEngine.saveProgress();
                        this.spawnId = 1;
                     } else if(result == -2) {
                        stage = 1;
                     }
                  }
               }
            }
         }
      }

   }

   private void loadLevel() {
      // level keeps stageIndex across the loads and is written back at the end.
      byte level = (byte)GameEngine.stageIndex;
      this.tileImage = null;
      // A screen is built with tileImage null and released at once, before the level assets are
      // reloaded.
      this.loader = new GameScreen(this, Display.getDisplay(this), true, 0, stage, false, 0, this.tileImage, false);
      this.loader.releaseResources();
      this.loader = null;

      int i;
      for(i = 0; i < 20; ++i) {
         System.gc();
      }


      GameEngine.playerPixels = GameEngine.loadTiledImage("moor", 84, 110, 12, 22, true);

      for(i = 0; i < 20; ++i) {
         System.gc();
      }
      GameEngine.enemyPixels = GameEngine.loadImage("enem", true);

      for(i = 0; i < 20; ++i) {
         System.gc();
      }

      // Stage 4 always takes background 0. The returned array becomes tileImage for the next
      // screen.
      this.tileImage = GameEngine.loadBackground(stage == 4 ? 0 : level);

      for(i = 0; i < 20; ++i) {
         System.gc();
      }

      GameEngine.stageIndex = level;
   }

   public InputStream getResource(String name) {
      return this.getClass().getResourceAsStream(name);
   }
}
