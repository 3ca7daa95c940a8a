/*
 * Runs the whole pool game on one canvas. A frame thread started by start() calls updateState to
 * turn key flags into actions and then repaints. paint draws the screen for the current state
 * number, and some of its cases also advance that state's timer and move on to the next state. Key
 * callbacks set keysHeld on a press and keysPending on a release, and the per-frame code reads and
 * clears those flags. During play drawTable moves the sixteen balls, tests them against six
 * pockets and each other, scores potted balls for the player or the computer, and calls autoAim on
 * the computer's turn. Each won or lost round changes money, and reaching 1000 or 0 ends the level
 * or the game.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class PoolCanvas extends Canvas implements CommandListener, Runnable {
   /**
    * Screen state read by paint and updateState: 0 until run starts, 1 logo, 2 second intro text,
    * 3 title, 4 menu, 5 level message, 6 play, 7 game over, 8 level won, 9 keypad help, 10
    * credits, 11 high scores, 12 round won, 13 round lost.
    */
   private int state = 0;
   /**
    * State that menu command 0 returns to. It is set when '*' opens the menu from any state
    * outside the menu-driven screens.
    */
   public int savedState = 0;
   /**
    * Index map shared with keysPending: 0 '*', 1 '#', 2 left or 4, 3 right or 6, 4 up or 2, 5 down
    * or 8, 6 fire or 5. A flag is true while its key is down.
    */
   public boolean[] keysHeld = new boolean[7];
   /**
    * Set when a key is released and cleared when it is pressed again. A release is therefore an
    * event that stays pending until the frame code clears the flag.
    */
   public boolean[] keysPending = new boolean[7];
   private final CSPoolMIDlet midlet;
   private final Display display;
   private long lastTime;
   /**
    * Volatile so that run sees stop() clearing it. The loop runs only while this field still names
    * the running thread.
    */
   private volatile Thread gameThread = null;
   /**
    * Milliseconds since the previous frame. paint, drawTable and updateAiming add it to their
    * timers and pass it to the ball motion.
    */
   private long frameDelta;
   public Image tableImage;
   public Image logoImage;
   public Image titleImage;
   public Image menuImage;
   public Image powerImage;
   private Image[] ballImages;
   private Image backBuffer = null;
   private Font smallFont;
   private Font boldFont;
   private Font titleFont;
   private Random random;
   private Ball[] balls;
   /**
    * Per-screen timers. Each is advanced by frameDelta inside paint and zeroed when its screen
    * changes state.
    */
   private long introTimer = 0L;
   private long messageTimer = 0L;
   private long levelTimer = 0L;
   private long gameOverTimer = 0L;
   private long presentsTimer = 0L;
   private long blinkTimer = 0L;
   private boolean blinkOn = true;
   private String[] menuItems;
   private OptionMenu menu;
   private boolean soundOn;
   public MidiPlayer music;
   /**
    * Top y of the scrolling credits text. It starts at the screen height and decreases by one on
    * each paint.
    */
   private int creditsY;
   private HighScores highScores;
   private PlayerNameForm nameForm;
   private boolean levelWon;
   public ProgressBar powerBar;
   public Bounds tableBounds;
   /**
    * Balance for the current game. It starts at 100 for level 1 and changes by 50 per round, or 70
    * when the player sinks ball 8 after seven balls of their own.
    */
   public int money;
   private int level;
   /**
    * Edge flags, so that a held direction key steps the aim once per press rather than once per
    * frame. Indices 0 to 3 follow key slots 2, 3, 4 and 5.
    */
   private boolean[] dirHeld = new boolean[5];
   /**
    * Left and top of the 176x208 play area centred on the screen. Every table, pocket and ball
    * coordinate adds these.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   private boolean gameActive = false;
   public Player dropSound;
   public Player hitSound;
   public Player winSound;
   public Player loseSound;
   /**
    * True on the player's turn and false on the computer's. It flips only when a shot ends without
    * the shooter potting one of its own balls.
    */
   private boolean playerTurn;
   /**
    * True from the moment a shot gets its velocity until every ball is at rest or off the table.
    */
   private boolean shotFired;
   /**
    * Time elapsed in the computer's turn. autoAim runs once when this passes 100 ms. The value is
    * then parked at 2000, outside the trigger window, until the turn ends.
    */
   private long idleTimer;
   private long powerTimer;
   /**
    * Step added to the power bar on each tick while '#' is held. It flips between +10 and -10 at
    * the two ends.
    */
   private int powerDir;
   private long resultTimer;
   /**
    * -1 until the first group ball is potted. After that it holds the ball type of the player's
    * group (2 or 3), and the computer has the other type.
    */
   private int playerGroup;
   /**
    * Balls potted for each side. Once a side has seven down, ball 8 becomes its target.
    */
   private int playerBallsDown;
   private int phoneBallsDown;
   public Bounds[] pockets;
   /**
    * Scratch bounds that fillBounds fills before each pocket test in drawTable.
    */
   Bounds ballBounds;
   /**
    * Aim angle in degrees. -90 points straight up because screen y grows downward.
    */
   private int angleDeg;
   /**
    * Aim vector of about 30 pixels, truncated to int. It draws the red aim line, and when scaled
    * by power it becomes the shot velocity.
    */
   private int dirX;
   private int dirY;
   /**
    * Image of a ball from the player's group: ball 1 for group 2, ball 9 for group 3. It is drawn
    * at the bottom left and stays null until groups are assigned.
    */
   private Image hintImage;
   /**
    * Set when the shooting side pots one of its own balls during the current shot. While it is
    * set, the turn stays with that side.
    */
   boolean hitTarget;

   public PoolCanvas(CSPoolMIDlet midlet, Display display) {
      // Menu labels. Entry 2 is swapped between two texts by the sound toggle in handleCommand.
      this.menuItems = new String[]{Strings.getText(0), Strings.getText(1), Strings.getText(29), Strings.getText(2), Strings.getText(3), Strings.getText(4), Strings.getText(5), Strings.getText(6)};
      this.soundOn = true;
      this.levelWon = false;
      // Given in 176x208 table coordinates; initGame shifts it in place by the screen offset.
      this.tableBounds = new Bounds(70, 8, 167, 200);
      this.playerTurn = true;
      this.shotFired = false;
      this.idleTimer = 0L;
      this.powerTimer = 0L;
      this.powerDir = 10;
      this.resultTimer = 0L;
      this.playerGroup = -1;
      this.playerBallsDown = 0;
      this.phoneBallsDown = 0;
      this.ballBounds = new Bounds();
      this.hintImage = null;
      this.hitTarget = false;
      this.setFullScreenMode(true);
      this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.repaint();
      this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      this.midlet = midlet;
      this.display = display;
      this.frameDelta = 0L;
      this.random = new Random();
   }

   private void initBalls() {
      // Six pocket boxes, each 11 pixels square, in two columns (x 61 and 164) and three rows
      // (top, middle, bottom). The loop below shifts them by the screen offset.
      this.pockets = new Bounds[6];
      this.pockets[0] = new Bounds(61, 1, 72, 12);
      this.pockets[1] = new Bounds(164, 1, 175, 12);
      this.pockets[2] = new Bounds(61, 98, 72, 109);
      this.pockets[3] = new Bounds(164, 98, 175, 109);
      this.pockets[4] = new Bounds(61, 196, 72, 207);
      this.pockets[5] = new Bounds(164, 196, 175, 207);

      for(int index = 0; index < 6; ++index) {
         this.pockets[index].left += this.offsetX;
         this.pockets[index].top += this.offsetY;
         this.pockets[index].right += this.offsetX;
         this.pockets[index].bottom += this.offsetY;
      }

      this.balls = new Ball[16];

      for(int index = 0; index < 16; ++index) {
         this.balls[index] = new Ball(this, this.ballImages, 16, 0);
         // Image index equals ball number. The type classifies the ball: 0 cue, 1 ball 8, 2 balls
         // 1 to 7, 3 balls 9 to 15. The pocket rules and autoAim compare against these types.
         this.balls[index].setCurrentFrame(index);
         if (index == 0) {
            this.balls[index].setType(0);
         } else if (index == 8) {
            this.balls[index].setType(1);
         } else if (index >= 1 && index < 8) {
            this.balls[index].setType(2);
         } else {
            this.balls[index].setType(3);
         }
      }

      // Initial rack: the cue ball is centred horizontally at y 160, then rows of 1 to 5 balls are
      // each centred horizontally, and the block is centred vertically. With 10-pixel balls, row 3
      // starts at offsetX + (176 - 30) / 2 = offsetX + 73. newGame places the balls again before
      // play.
      this.balls[0].setPosition(this.offsetX + (176 - this.ballImages[0].getWidth()) / 2, this.offsetY + 160);
      int rowY = this.offsetY + (208 - 5 * this.ballImages[0].getHeight()) / 2;
      int ballIndex = 1;

      for(int row = 1; row <= 5; ++row) {
         int ballX = this.offsetX + (176 - row * this.ballImages[0].getWidth()) / 2;

         for(int column = 1; column <= row; ++column) {
            this.balls[ballIndex].setPosition(ballX, rowY);
            ballX += this.ballImages[0].getWidth();
            ++ballIndex;
         }

         rowY += this.ballImages[0].getHeight();
      }

   }

   /**
    * Loads sounds and images and then computes the screen offsets. The offsets must exist before
    * tableBounds, the power bar, the pockets and initBalls use them. ballImages must be loaded
    * before initBalls reads its size. On a 240x320 screen offsetX is 32 and offsetY is 56; on
    * 176x208 both are 0.
    */
   private void initGame() {
      this.soundOn = true;
      this.music = new MidiPlayer();
      this.music.play("pool.mid");
      this.winSound = this.loadPlayer("/win.wav", "audio/x-wav");
      this.loseSound = this.loadPlayer("/lose.wav", "audio/x-wav");
      this.dropSound = this.loadPlayer("/drop.wav", "audio/x-wav");
      this.hitSound = this.loadPlayer("/hit.wav", "audio/x-wav");
      this.logoImage = CSPoolMIDlet.loadImage("condetsoft");
      this.titleImage = CSPoolMIDlet.loadImage("title");
      this.tableImage = CSPoolMIDlet.loadImage("bkg");
      this.menuImage = CSPoolMIDlet.loadImage("menu_bkg");
      this.powerImage = CSPoolMIDlet.loadImage("power");
      this.ballImages = CSPoolMIDlet.loadImages("ball", 16);
      this.createBuffer(this.getWidth(), this.getHeight());
      this.offsetX = (this.getWidth() - 176) / 2;
      this.offsetY = (this.getHeight() - 208) / 2;
      this.tableBounds.left += this.offsetX;
      this.tableBounds.top += this.offsetY;
      this.tableBounds.right += this.offsetX;
      this.tableBounds.bottom += this.offsetY;
      int barX = this.offsetX + 16;
      int barY = this.offsetY + 64;
      // Power bar placed at (offsetX + 16, offsetY + 64) inside the play area.
      this.powerBar = new ProgressBar(barX, barY, 12, 80, 255, 255, 255, 255, 0, 0, 100);
      this.initBalls();
      // The menu covers the whole screen, not only the play area.
      this.menu = new OptionMenu(this.menuItems, 8, new Bounds(0, 0, this.getWidth(), this.getHeight()), this.smallFont);
      this.nameForm = new PlayerNameForm(this.display, this);
      this.highScores = new HighScores(this.nameForm, this.getWidth(), this.getHeight(), this.smallFont);

      for(int index = 0; index < 5; ++index) {
         this.dirHeld[index] = false;
      }

   }

   /**
    * Black off-screen image the size of the screen. drawBackdrop draws it under every screen other
    * than the table.
    */
   private void createBuffer(int width, int height) {
      this.backBuffer = Image.createImage(width, height);
      Graphics bufferGraphics = this.backBuffer.getGraphics();
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, width, height);
   }

   /**
    * initGame runs on the caller's thread before the frame thread starts, so images, sounds and
    * the menu exist before the first frame. lastTime is set just before the thread starts so that
    * the first frameDelta stays small.
    */
   public final synchronized void start() {
      this.initGame();
      this.gameThread = new Thread(this);
      this.lastTime = System.currentTimeMillis();
      this.gameThread.start();
   }

   /**
    * Clearing gameThread makes run's loop condition false at its next check. The thread is not
    * interrupted.
    */
   public final synchronized void stop() {
      this.gameThread = null;
   }

   /**
    * Frame loop of about 20 ms per frame. It stops when stop() clears or replaces gameThread or
    * when midlet.exitRequested is set. Then it releases the music and leaves the game.
    */
   public final void run() {
      long frameTime = 20L;
      Thread currentThread = Thread.currentThread();

      try {
         // Leaves state 0 on entry, which starts the logo screen.
         this.state = 1;
         while (currentThread == this.gameThread && currentThread != null && !this.midlet.exitRequested) {
            long now = System.currentTimeMillis();
            // The gap includes the previous frame's wait. A frame therefore sleeps only when that
            // gap is under 20 ms: a gap of 8 ms waits 12 ms, while a gap of 20 ms or more only
            // yields.
            this.frameDelta = now - this.lastTime;
            // A zero gap would add nothing to any timer, so the frame is skipped and the clock is
            // read again.
            if (this.frameDelta == 0L) {
               continue;
            }

            this.lastTime = now;
            // Input and turn logic run before the repaint. serviceRepaints then blocks until paint
            // has run, so each frame finishes its timers and state changes before the next frame
            // begins.
            this.updateState();
            this.repaint(0, 0, this.getWidth(), this.getHeight());
            this.serviceRepaints();
            if (this.frameDelta < frameTime) {
               synchronized(this) {
                  this.wait(frameTime - this.frameDelta);
               }
            } else if (currentThread != null) {
               Thread.yield();
            }
         }

         this.music.release();
         if (this.midlet != null) {
            this.midlet.exitGame();
         }
      } catch (InterruptedException interrupted) {
      }
   }

   /**
    * Used by every non-table screen. It falls back to a black fill while the buffer does not exist
    * yet, as in state 0.
    */
   private void drawBackdrop(Graphics graphics) {
      if (this.backBuffer == null) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      } else {
         graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Besides drawing, several cases add frameDelta to their own timer and change state when it
    * passes its limit. Screen timing therefore depends on run calling paint once per frame.
    */
   public final void paint(Graphics graphics) {
      switch (this.state) {
         case 0:
            this.drawBackdrop(graphics);
            this.drawCenteredText(graphics, Strings.getText(7), this.smallFont);
            break;
         case 1:
            this.drawBackdrop(graphics);
            this.drawMenuBackground(graphics);
            this.drawCentered(graphics, this.logoImage);
            // The logo shows for just over one second, then state 2 follows.
            this.introTimer += this.frameDelta;
            if (this.introTimer > 1000L) {
               this.state = 2;
               this.introTimer = 0L;
            }
            break;
         case 2:
            this.drawBackdrop(graphics);
            this.drawMenuBackground(graphics);
            this.drawCenteredText(graphics, Strings.getText(8), this.boldFont);
            this.presentsTimer += this.frameDelta;
            if (this.presentsTimer > 1000L) {
               this.showTitle();
               this.presentsTimer = 0L;
            }
            break;
         case 3:
            this.drawBackdrop(graphics);
            this.drawTitle(graphics);
            break;
         case 4:
            this.drawBackdrop(graphics);
            this.drawMenuBackground(graphics);
            this.menu.paint(graphics);
            break;
         case 5:
            this.drawBackdrop(graphics);
            this.drawMenuBackground(graphics);
            // Shows the level number for 3 seconds before play begins.
            this.drawCenteredText(graphics, Strings.getText(9) + " " + this.level, this.boldFont);
            this.messageTimer += this.frameDelta;
            if (this.messageTimer > 3000L) {
               this.messageTimer = 0L;
               this.startPlay();
            }
            break;
         case 6:
            this.drawTable(graphics);
            break;
         case 7:
            this.drawTable(graphics);
            this.drawCenteredText(graphics, Strings.getText(10), this.titleFont);
            this.gameOverTimer += this.frameDelta;
            if (this.gameOverTimer > 3000L) {
               this.gameOverTimer = 0L;
               // A result of -1 from findCurrentEntry leads to the menu; any other result shows
               // the high-score table.
               if (this.highScores.findCurrentEntry() != -1) {
                  this.showHighScores();
               } else {
                  this.showMainMenu();
               }
            }
            break;
         case 8:
            this.drawTable(graphics);
            // Level 1 and later levels show different texts. After 3 seconds level 1 returns to
            // the menu, while any other level starts the next one with its money kept.
            this.drawCenteredText(graphics, this.level == 1 ? Strings.getText(11) : Strings.getText(12), this.titleFont);
            this.levelTimer += this.frameDelta;
            if (this.levelTimer > 3000L) {
               this.levelTimer = 0L;
               if (this.level == 1) {
                  this.gameActive = false;
                  this.showMainMenu();
               } else {
                  this.newGame(this.level + 1);
               }
            }
            break;
         case 9:
            this.drawBackdrop(graphics);
            this.drawMenuBackground(graphics);
            this.drawKeypadHelp(graphics);
            break;
         case 10:
            this.drawBackdrop(graphics);
            this.drawMenuBackground(graphics);
            this.drawCentered(graphics, this.logoImage);
            this.drawCredits(graphics);
            this.drawBorders(graphics);
            break;
         case 11:
            this.drawBackdrop(graphics);
            this.drawMenuBackground(graphics);
            this.highScores.paint(graphics);
            break;
         case 12:
            this.drawTable(graphics);
            this.drawCenteredText(graphics, Strings.getText(35) + " $" + 50 + "!", this.titleFont);
            this.resultTimer += this.frameDelta;
            if (this.resultTimer > 3000L) {
               this.resultTimer = 0L;
               // Money of 1000 or more ends the level through showLevelWon; otherwise a new rack
               // starts. Example: 950 plus a won round's 50 reaches 1000.
               if (this.money >= 1000) {
                  this.showLevelWon();
               } else {
                  this.resetTable();
               }
            }
            break;
         case 13:
            this.drawTable(graphics);
            this.drawCenteredText(graphics, Strings.getText(36) + " $" + 50 + "!", this.titleFont);
            this.resultTimer += this.frameDelta;
            if (this.resultTimer > 3000L) {
               this.resultTimer = 0L;
               // Example: 100 after two lost rounds is 0, which ends the game, while 50 keeps
               // playing on a new rack.
               if (this.money <= 0) {
                  this.showGameOver();
               } else {
                  this.resetTable();
               }
            }
      }

   }

   /**
    * Clears a pending fire release so that a release made on an earlier screen does not skip the
    * title. It also restarts the blink cycle.
    */
   private void showTitle() {
      this.blinkTimer = 0L;
      this.blinkOn = true;
      this.keysPending[6] = false;
      this.music.setLooping(true);
      this.state = 3;
   }

   private void showHelp() {
      this.state = 9;
   }

   private void showHighScores() {
      this.state = 11;
   }

   /**
    * Title image centred on the screen. The prompt blinks every 500 ms at y 197 of the play area.
    */
   private void drawTitle(Graphics graphics) {
      int titleX = (this.getWidth() - this.titleImage.getWidth()) / 2;
      int titleY = (this.getHeight() - this.titleImage.getHeight()) / 2;
      graphics.drawImage(this.titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
      if (this.blinkOn) {
         drawOutlinedText(graphics, Strings.getText(13), this.smallFont, this.getWidth() / 2, 197 + this.offsetY);
      }

      this.blinkTimer += this.frameDelta;
      if (this.blinkTimer > 500L) {
         this.blinkOn = !this.blinkOn;
         this.blinkTimer = 0L;
      }

   }

   private void drawCentered(Graphics graphics, Image image) {
      graphics.drawImage(image, (this.getWidth() - image.getWidth()) / 2, (this.getHeight() - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the text centred on (centerX, centerY). The dark copies at +0 and +2 around the white
    * copy at +1 form an outline.
    */
   private static void drawOutlinedText(Graphics graphics, String text, Font font, int centerX, int centerY) {
      int textX = centerX - font.stringWidth(text) / 2;
      int textY = centerY - font.getHeight() / 2;
      graphics.setFont(font);
      graphics.setColor(32, 32, 32);
      graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, textX + 2, textY + 2, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(255, 255, 255);
      graphics.drawString(text, textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Same three-pass outline as drawOutlinedText, but centred on the whole screen instead of on a
    * given point.
    */
   private void drawCenteredText(Graphics graphics, String text, Font font) {
      int textX = (this.getWidth() - font.stringWidth(text)) / 2;
      int textY = (this.getHeight() - font.getHeight()) / 2;
      graphics.setFont(font);
      graphics.setColor(32, 32, 32);
      graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, textX + 2, textY + 2, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(255, 255, 255);
      graphics.drawString(text, textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Scrolls the lines up one pixel per paint, starting from creditsY. Once the whole block has
    * passed the top it restarts from the bottom. With a 12-pixel font the block is 12*11 + 10*3 =
    * 162 pixels, so creditsY wraps at -162.
    */
   private void drawCredits(Graphics graphics) {
      String[] lines = new String[]{"Acme Pool", "Version 1.0", "", "Design & Programming", "Alex Doe", "", "Arts", "Alex Doe", "", "Thanks to", "Sam & Jordan B."};
      int lineGap = 3;
      int totalHeight = this.smallFont.getHeight() * lines.length + (lines.length - 1) * lineGap;
      int lineY = this.creditsY;
      graphics.setFont(this.smallFont);

      for(int index = 0; index < lines.length; ++index) {
         // Only lines inside the 176x208 play area are drawn
         if (lineY > this.offsetY - this.smallFont.getHeight() && lineY <= this.offsetY + 208) {
            int lineX = (this.getWidth() - this.smallFont.stringWidth(lines[index])) / 2;
            graphics.setColor(64, 64, 64);
            // A grey copy with a white copy one pixel down and right gives a shadowed line.
            graphics.drawString(lines[index], lineX, lineY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 255, 255);
            graphics.drawString(lines[index], lineX + 1, lineY + 1, Graphics.TOP | Graphics.LEFT);
         }

         lineY += this.smallFont.getHeight() + lineGap;
      }

      --this.creditsY;
      if (this.creditsY <= -totalHeight) {
         this.creditsY = this.getHeight();
      }

   }

   /**
    * Lays out a title, a blank line and eight key rows. keyX centres the width of the first key
    * label, three spaces and actions[5]. Every action starts at one column after the key label and
    * the spaces.
    */
   private void drawKeypadHelp(Graphics graphics) {
      String title = Strings.getText(14);
      String[] keys = new String[]{Strings.getText(15), "2", "8", "4", "6", "5", "*", "#"};
      String[] actions = new String[]{Strings.getText(27), Strings.getText(17), Strings.getText(18), Strings.getText(19), Strings.getText(20), Strings.getText(21), Strings.getText(22), Strings.getText(23)};
      // Vertical centring treats the block as 11 font heights plus 10 pixels.
      int textY = (this.getHeight() - (this.smallFont.getHeight() * 11 + 10)) / 2;
      graphics.setFont(this.smallFont);
      int titleX = (this.getWidth() - this.smallFont.stringWidth(title)) / 2;
      graphics.setColor(128, 128, 128);
      graphics.drawString(title, titleX, textY, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(255, 255, 255);
      graphics.drawString(title, titleX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
      textY += this.smallFont.getHeight() + this.smallFont.getHeight() + 1;
      int keyX = (this.getWidth() - this.smallFont.stringWidth(Strings.getText(15) + "   " + actions[5])) / 2;
      int actionX = keyX + this.smallFont.stringWidth(Strings.getText(15) + "   ");

      for(int index = 0; index < keys.length; ++index) {
         graphics.setColor(128, 128, 128);
         graphics.drawString(keys[index], keyX, textY, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(255, 255, 255);
         graphics.drawString(keys[index], keyX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(128, 128, 128);
         graphics.drawString(actions[index], actionX, textY, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(255, 255, 255);
         graphics.drawString(actions[index], actionX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
         textY += this.smallFont.getHeight() + 1;
      }

   }

   /**
    * Resets scoring, turn, aim and power, re-racks the balls and shows the level message (state
    * 5). Money starts at 100 only for level 1 and is carried over for any other level. resetTable
    * repeats the same steps but goes straight to play.
    */
   private void newGame(int level) {
      this.level = level;
      this.gameActive = true;
      if (this.level == 1) {
         this.money = 100;
      }

      this.powerBar.setValue(0);
      this.levelWon = false;
      this.messageTimer = 0L;
      this.playerTurn = true;
      this.idleTimer = 0L;
      this.powerTimer = 0L;
      this.powerDir = 10;
      this.playerGroup = -1;
      this.playerBallsDown = 0;
      this.phoneBallsDown = 0;
      this.shotFired = false;
      this.angleDeg = -90;
      // -90 degrees gives dirX 0 and dirY -30, which aims straight up.
      this.dirX = (int)(30.0 * Math.cos(Math.toRadians(this.angleDeg)));
      this.dirY = (int)(30.0 * Math.sin(Math.toRadians(this.angleDeg)));
      this.hintImage = null;
      this.hitTarget = false;
      this.balls[0].reset();
      // Cue spot: centred in the 116-pixel span that starts 60 pixels into the play area, at y
      // 150. With a 10-pixel ball the x is offsetX + 60 + 53 = offsetX + 113.
      this.balls[0].setPosition(this.offsetX + 60 + (116 - this.ballImages[0].getWidth()) / 2, this.offsetY + 150);
      int rowY = this.offsetY + 30;
      int ballIndex = 1;

      // Rows of 5, 4, 3, 2 and 1 balls, from y 30 downward, fill indices 1 to 15; the rowSize 0
      // pass places nothing. Each row is centred in the same 116-pixel span, so the rack is a
      // triangle narrowing toward the cue.
      for(int rowSize = 5; rowSize >= 0; --rowSize) {
         int ballX = this.offsetX + 60 + (116 - rowSize * this.ballImages[0].getWidth()) / 2;

         for(int column = 1; column <= rowSize; ++column) {
            this.balls[ballIndex].reset();
            this.balls[ballIndex].setPosition(ballX, rowY);
            ballX += this.ballImages[0].getWidth();
            ++ballIndex;
         }

         rowY += this.ballImages[0].getHeight();
      }

      this.state = 5;
   }

   /**
    * Re-racks for the next round of the same level without touching money or level. It is called
    * after a round-won or round-lost screen that did not end the level or the game.
    */
   private void resetTable() {
      this.powerBar.setValue(0);
      this.levelWon = false;
      this.messageTimer = 0L;
      this.playerTurn = true;
      this.idleTimer = 0L;
      this.powerTimer = 0L;
      this.powerDir = 10;
      this.playerGroup = -1;
      this.playerBallsDown = 0;
      this.phoneBallsDown = 0;
      this.shotFired = false;
      this.angleDeg = -90;
      this.dirX = (int)(30.0 * Math.cos(Math.toRadians(this.angleDeg)));
      this.dirY = (int)(30.0 * Math.sin(Math.toRadians(this.angleDeg)));
      this.hintImage = null;
      this.hitTarget = false;
      this.balls[0].reset();
      this.balls[0].setPosition(this.offsetX + 60 + (116 - this.ballImages[0].getWidth()) / 2, this.offsetY + 150);
      int rowY = this.offsetY + 30;
      int ballIndex = 1;

      for(int rowSize = 5; rowSize >= 0; --rowSize) {
         int ballX = this.offsetX + 60 + (116 - rowSize * this.ballImages[0].getWidth()) / 2;

         for(int column = 1; column <= rowSize; ++column) {
            this.balls[ballIndex].reset();
            this.balls[ballIndex].setPosition(ballX, rowY);
            ballX += this.ballImages[0].getWidth();
            ++ballIndex;
         }

         rowY += this.ballImages[0].getHeight();
      }

      this.startPlay();
   }

   private void startPlay() {
      this.state = 6;
   }

   /**
    * Remainder of the absolute value of a random int. For bound 360, a value of 725 gives 5.
    */
   private int randomInt(int bound) {
      int value = Math.abs(this.random.nextInt());
      return value % bound;
   }

   /**
    * Resets lastTime so that the next frameDelta counts from this switch. The game-over screen
    * then waits 3 seconds.
    */
   private void showGameOver() {
      this.gameActive = false;
      this.gameOverTimer = 0L;
      this.lastTime = System.currentTimeMillis();
      this.state = 7;
   }

   private void showCreditsScreen() {
      this.creditsY = this.getHeight();
      this.state = 10;
   }

   /**
    * Records the money as a score and saves the table before the level-won screen appears.
    */
   private void showLevelWon() {
      this.levelWon = true;
      this.highScores.submitScore(this.money);
      this.highScores.saveEntries();
      this.levelTimer = 0L;
      this.lastTime = System.currentTimeMillis();
      this.state = 8;
   }

   /**
    * Round lost: takes 50 and shows state 13, whose paint case then chooses between game over and
    * a new rack.
    */
   private void loseMoney() {
      this.money -= 50;
      this.resultTimer = 0L;
      this.lastTime = System.currentTimeMillis();
      this.state = 13;
      this.playSound(this.loseSound);
   }

   /**
    * Round won: adds 50 and shows state 12, whose paint case then chooses between level won and a
    * new rack.
    */
   private void winMoney() {
      this.money += 50;
      this.resultTimer = 0L;
      this.lastTime = System.currentTimeMillis();
      this.state = 12;
      this.playSound(this.winSound);
   }

   /**
    * Screens that wait for the fire key consume its release, and the menu reads its own input.
    * Every other state lets '*' open the menu, remembering the state so it can be resumed, and
    * then runs the aiming code.
    */
   private void updateState() {
      if (this.state == 3) {
         if (this.keysPending[6]) {
            this.keysPending[6] = false;
            // Fire on the title hands the display over to the name form.
            this.display.setCurrent(this.nameForm);
         }

      } else if (this.state == 11) {
         if (this.keysPending[6]) {
            this.keysPending[6] = false;
            this.showMainMenu();
         }

      } else if (this.state == 9) {
         if (this.keysPending[6]) {
            this.keysPending[6] = false;
            this.showMainMenu();
         }

      } else if (this.state == 10) {
         if (this.keysPending[6]) {
            this.keysPending[6] = false;
            // After a won level, credits lead to the high-score table when findCurrentEntry gives
            // an index; otherwise they lead to the menu.
            if (this.levelWon && this.highScores.findCurrentEntry() != -1) {
               this.showHighScores();
            } else {
               this.showMainMenu();
            }
         }

      } else if (this.state == 4) {
         this.menu.handleInput(this);
      } else {
         // '*' is read as held rather than released, so the menu opens on the press.
         if (this.keysHeld[0]) {
            this.savedState = this.state;
            this.showMainMenu();
         }

         // Runs in every remaining state, but updateAiming acts only in state 6.
         this.updateAiming();
      }
   }

   /**
    * Player input during play. It acts only on the player's turn and in state 6.
    */
   private void updateAiming() {
      if (this.playerTurn) {
         if (this.state == 6) {
            if (this.keysHeld[2]) {
               if (!this.dirHeld[0]) {
                  // One 10-degree step per press. Example from -90: -100 gives dirX (int)(30*cos)
                  // = -5 and dirY -29.
                  this.angleDeg -= 10;
                  // Wraps to 0 after passing -360. The direction is the same, and only the number
                  // resets.
                  if (this.angleDeg < -360) {
                     this.angleDeg = 0;
                  }

                  double radians = Math.toRadians(this.angleDeg);
                  this.dirX = (int)(30.0 * Math.cos(radians));
                  this.dirY = (int)(30.0 * Math.sin(radians));
                  this.dirHeld[0] = true;
               }
            } else {
               this.dirHeld[0] = false;
            }

            if (this.keysHeld[3]) {
               if (!this.dirHeld[1]) {
                  this.angleDeg += 10;
                  // Mirror of the wrap above, at +360.
                  if (this.angleDeg > 360) {
                     this.angleDeg = 0;
                  }

                  double radians = Math.toRadians(this.angleDeg);
                  this.dirX = (int)(30.0 * Math.cos(radians));
                  this.dirY = (int)(30.0 * Math.sin(radians));
                  this.dirHeld[1] = true;
               }
            } else {
               this.dirHeld[1] = false;
            }

            if (this.keysHeld[4]) {
               if (!this.dirHeld[2]) {
                  this.dirHeld[2] = true;
               }
            } else {
               this.dirHeld[2] = false;
            }

            if (this.keysHeld[5]) {
               if (!this.dirHeld[3]) {
                  this.dirHeld[3] = true;
               }
            } else {
               this.dirHeld[3] = false;
            }

            // While the shot key is held the power swings up and down
            if (this.keysHeld[1]) {
               // Power changes by powerDir once more than 20 ms have built up, bouncing between 0
               // and the bar's maximum. Reaching either end reverses the direction.
               this.powerTimer += this.frameDelta;
               if (this.powerTimer > 20L) {
                  this.powerTimer = 0L;
                  int power = this.powerBar.getValue() + this.powerDir;
                  if (power >= this.powerBar.getMaxValue()) {
                     power = this.powerBar.getMaxValue();
                     this.powerDir = -10;
                  } else if (power <= 0) {
                     power = 0;
                     this.powerDir = 10;
                  }

                  this.powerBar.setValue(power);
               }
            }

            // The shot fires when '#' is released. Speed scales the aim vector by power/10 with
            // integer division: power 55 gives 5, so aim (0, -30) becomes velocity (0, -150).
            // Power under 10 gives zero velocity, so every ball rests and the turn ends on the
            // next table pass.
            if (this.keysPending[1]) {
               this.keysPending[1] = false;
               // The next charge always starts rising.
               this.powerDir = 10;
               this.shotFired = true;
               int dx = this.dirX * (this.powerBar.getValue() / 10);
               int dy = this.dirY * (this.powerBar.getValue() / 10);
               this.balls[0].setDx(dx);
               this.balls[0].setDy(dy);
               this.powerBar.setValue(0);
            }

         }
      }
   }

   /**
    * Blacks out the screen outside the 176x208 play area, but only when the screen is larger than
    * that area.
    */
   private void drawBorders(Graphics graphics) {
      if (this.getWidth() > 176 || this.getHeight() > 208) {
         int rightEdge = this.offsetX + 176;
         int bottomEdge = this.offsetY + 208;
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.offsetX, this.getHeight());
         graphics.fillRect(rightEdge, 0, this.getWidth(), this.getHeight());
         graphics.fillRect(this.offsetX, 0, rightEdge, this.offsetY);
         graphics.fillRect(this.offsetX, bottomEdge, rightEdge, this.getHeight());
      }

   }

   /**
    * Called from paint in every table state; in state 6 it also steps the physics, so the
    * simulation advances at the paint rate. It is synchronized on the same monitor that run waits
    * on.
    */
   private synchronized void drawTable(Graphics graphics) {
      graphics.drawImage(this.tableImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
      int restingCount = 0;

      // For each ball: move it (only during play), test it against the pockets and every other
      // ball, draw it, and count it as resting if it is hidden or has zero velocity.
      for(int ballIndex = 0; ballIndex < 16; ++ballIndex) {
         if (this.state == 6) {
            this.balls[ballIndex].advance(this.frameDelta);
         }

         for(int otherIndex = 0; otherIndex < 16; ++otherIndex) {
            // The first six passes also test the ball against the pockets
            if (otherIndex < 6) {
               this.balls[ballIndex].fillBounds(this.ballBounds);
               // A ball is pocketed only once, because it is hidden here and hidden balls fail
               // this test.
               if (this.balls[ballIndex].isVisible() && this.ballBounds.intersects(this.pockets[otherIndex])) {
                  this.playSound(this.dropSound);
                  this.balls[ballIndex].setVisible(false);
                  // The player's turn. The first ball potted decides playerGroup, and hintImage
                  // shows a ball of the player's group.
                  if (this.playerTurn) {
                     // A potted cue ball goes back to its spot and stays in play, with no change
                     // to money.
                     if (this.balls[ballIndex].getType() == 0) {
                        this.balls[0].reset();
                        this.balls[0].setPosition(this.offsetX + 60 + (116 - this.ballImages[0].getWidth()) / 2, this.offsetY + 150);
                     } else if (this.balls[ballIndex].getType() == 1) {
                        // Ball 8 on the player's shot: with seven of their own down it wins the
                        // round plus a 20 bonus (70 in total); otherwise the round is lost.
                        if (this.playerBallsDown >= 7) {
                           this.money += 20;
                           this.winMoney();
                        } else {
                           this.loseMoney();
                        }
                     } else if (this.balls[ballIndex].getType() == 2) {
                        // Balls 1 to 7: the player claims this group if no group is set yet. If
                        // the player already holds balls 9 to 15, the ball counts for the computer
                        // and does not keep the turn.
                        if (this.playerGroup == -1 || this.playerGroup == 2) {
                           this.hintImage = this.ballImages[1];
                           this.playerGroup = 2;
                           ++this.playerBallsDown;
                           this.hitTarget = true;
                        } else {
                           ++this.phoneBallsDown;
                        }
                     } else if (this.balls[ballIndex].getType() == 3) {
                        if (this.playerGroup == -1 || this.playerGroup == 3) {
                           this.hintImage = this.ballImages[9];
                           this.playerGroup = 3;
                           ++this.playerBallsDown;
                           this.hitTarget = true;
                        } else {
                           ++this.phoneBallsDown;
                        }
                     }
                  } else if (this.balls[ballIndex].getType() == 0) {
                     this.balls[0].reset();
                     this.balls[0].setPosition(this.offsetX + 60 + (116 - this.ballImages[0].getWidth()) / 2, this.offsetY + 150);
                  } else if (this.balls[ballIndex].getType() == 1) {
                     // Ball 8 on the computer's shot: with seven of its own down the player loses
                     // the round; otherwise the player wins it.
                     if (this.phoneBallsDown >= 7) {
                        this.loseMoney();
                     } else {
                        this.winMoney();
                     }
                  } else if (this.balls[ballIndex].getType() == 2) {
                     // If the player holds balls 1 to 7, this ball counts for the player and the
                     // turn passes. Otherwise the computer keeps or takes this group, and the
                     // player is given group 3.
                     if (this.playerGroup != -1 && this.playerGroup != 3) {
                        ++this.playerBallsDown;
                     } else {
                        this.hintImage = this.ballImages[9];
                        this.playerGroup = 3;
                        ++this.phoneBallsDown;
                        this.hitTarget = true;
                     }
                  } else if (this.balls[ballIndex].getType() == 3) {
                     // Mirror of the case above for balls 9 to 15.
                     if (this.playerGroup != -1 && this.playerGroup != 2) {
                        ++this.playerBallsDown;
                     } else {
                        this.hintImage = this.ballImages[1];
                        this.playerGroup = 2;
                        ++this.phoneBallsDown;
                        this.hitTarget = true;
                     }
                  }
               }
            }

            // Each pair is tested from both sides, once with each ball as the first.
            if (this.balls[ballIndex] != this.balls[otherIndex] && this.balls[ballIndex].overlaps(this.balls[otherIndex])) {
               this.balls[ballIndex].collideWith(this.balls[otherIndex]);
            }
         }

         this.balls[ballIndex].paint(graphics);
         if (!this.balls[ballIndex].isVisible() || this.balls[ballIndex].getDx() == 0 && this.balls[ballIndex].getDy() == 0) {
            ++restingCount;
         }
      }

      // All balls have stopped: the turn is over
      if (this.shotFired && restingCount >= 16 && this.state == 6) {
         this.idleTimer = 0L;
         if (!this.hitTarget) {
            // The side that shot keeps the turn only when it potted one of its own balls.
            this.playerTurn = !this.playerTurn;
         }

         if (this.playerTurn) {
            // Drops a '#' release made during the phone's turn, so the player's turn does not start
            // with a shot.
            this.keysPending[1] = false;
            // Every player turn starts aiming straight up.
            this.angleDeg = -90;
            this.dirX = (int)(30.0 * Math.cos(Math.toRadians(this.angleDeg)));
            this.dirY = (int)(30.0 * Math.sin(Math.toRadians(this.angleDeg)));
         }

         this.shotFired = false;
         this.hitTarget = false;
      }

      // The power icon is drawn two pixels to the right of the bar, aligned with its top.
      this.powerBar.paint(graphics);
      graphics.drawImage(this.powerImage, this.powerBar.getX() + this.powerBar.getWidth() + 2, this.powerBar.getY(), Graphics.TOP | Graphics.LEFT);
      // The aim line runs from the cue ball's centre along (dirX, dirY) and is shown only before
      // the player shoots.
      if (this.playerTurn) {
         if (!this.shotFired) {
            int cueX = this.balls[0].getX() + this.balls[0].getWidth() / 2;
            int cueY = this.balls[0].getY() + this.balls[0].getHeight() / 2;
            graphics.setColor(255, 0, 0);
            graphics.drawLine(cueX, cueY, cueX + this.dirX, cueY + this.dirY);
         }
      } else if (this.state == 6) {
         this.idleTimer += this.frameDelta;
         // The computer shoots about 100 ms into its turn, and only once: idleTimer jumps to 2000
         // and stays outside this window until the shot ends and resets it to 0.
         if (this.idleTimer > 100L && this.idleTimer < 2000L) {
            this.idleTimer = 2000L;
            this.autoAim();
         }
      }

      // Left-panel text is centred at x 28 of the play area: a label at y 12, the money at y 30,
      // and the player name 12 pixels above the bottom.
      drawOutlinedText(graphics, Strings.getText(28) + ": ", this.smallFont, 28 + this.offsetX, 12 + this.offsetY);
      drawOutlinedText(graphics, "$" + this.money, this.smallFont, 28 + this.offsetX, 30 + this.offsetY);
      if (this.hintImage != null) {
         // The hint ball is centred at that point.
         graphics.drawImage(this.hintImage, this.offsetX + 28, this.offsetY + 208 - 28, Graphics.HCENTER | Graphics.VCENTER);
      }

      drawOutlinedText(graphics, this.nameForm.getPlayerName(), this.smallFont, 28 + this.offsetX, this.offsetY + 208 - 12);
      this.drawBorders(graphics);
   }

   // Computer's turn: shoot at a suitable ball, or in a random direction if none is found
   private void autoAim() {
      Ball target = null;
      // Once the computer has seven balls down, it aims at ball 8 for as long as ball 8 is on the
      // table.
      if (this.phoneBallsDown >= 7 && this.balls[8].isVisible()) {
         target = this.balls[8];
      } else {
         for(int index = 1; index < 16; ++index) {
            if (this.balls[index].isVisible()) {
               if (this.playerGroup == -1) {
                  target = this.balls[index];
                  break;
               }

               // The first visible ball of the computer's group; ball 8 waits for the branch above.
               // Before groups are assigned, it takes the first visible ball.
               if (this.balls[index].getType() != this.playerGroup && index != 8) {
                  target = this.balls[index];
                  break;
               }
            }
         }
      }

      // Velocity is four times the centre-to-centre offset, so farther targets get harder shots. A
      // target 40 pixels straight up gives (0, -160).
      if (target != null) {
         int cueX = this.balls[0].getX() + this.balls[0].getWidth() / 2;
         int cueY = this.balls[0].getY() + this.balls[0].getHeight() / 2;
         int targetX = target.getX() + target.getWidth() / 2;
         int targetY = target.getY() + target.getHeight() / 2;
         targetX -= cueX;
         targetY -= cueY;
         this.balls[0].setDx(targetX * 4);
         this.balls[0].setDy(targetY * 4);
      } else {
         // No target found: a random whole-degree direction at six times the 30-pixel vector, up
         // to 180 per axis.
         double radians = Math.toRadians(this.randomInt(360));
         int dx = (int)(30.0 * Math.cos(radians));
         int dy = (int)(30.0 * Math.sin(radians));
         this.balls[0].setDx(dx * 6);
         this.balls[0].setDy(dy * 6);
      }

      // Starts the wait for all balls to rest, which ends the turn in drawTable.
      this.shotFired = true;
   }

   /**
    * Tells the menu whether a game is in progress, resets its selection and drops any pending fire
    * release before the menu reads input.
    */
   public final void showMainMenu() {
      this.menu.zeroIndexed = this.gameActive;
      this.menu.resetSelection();
      this.keysPending[6] = false;
      this.state = 4;
   }

   /**
    * Menu actions by number: 0 returns to savedState, 1 starts level 1 with 100 money, 2 toggles
    * sound and its label, 3 opens high scores, 4 opens help, 5 shows an alert, 6 opens credits, 7
    * quits.
    */
   public final void handleCommand(int command) {
      switch (command) {
         case 0:
            this.state = this.savedState;
            break;
         case 1:
            this.newGame(1);
            break;
         case 2:
            // Turning sound off stops the music. playSound also checks soundOn, so sound effects
            // are silenced as well.
            this.soundOn = !this.soundOn;
            if (this.soundOn) {
               this.menuItems[2] = Strings.getText(29);
               this.music.setLooping(true);
            } else {
               this.menuItems[2] = Strings.getText(30);
               this.music.stop();
            }
            break;
         case 3:
            this.showHighScores();
            break;
         case 4:
            this.showHelp();
            break;
         case 5:
            Alerts.showMessage(this.display);
            break;
         case 6:
            this.showCreditsScreen();
            break;
         case 7:
            // Setting exitRequested ends the run loop, which then releases the music and calls
            // exitGame.
            this.midlet.exitRequested = true;
      }

   }

   /**
    * Empty; all input arrives through keyPressed and keyReleased.
    */
   public final void commandAction(Command command, Displayable displayable) {
   }

   // Keypad digits are used only when the key has no game action
   public final void keyPressed(int keyCode) {
      // A press sets the held flag and clears any unread release, so a pending release is seen
      // only if it comes after the latest press.
      switch (this.getGameAction(keyCode)) {
         case 0:
            switch (keyCode) {
               case KEY_NUM2:
                  this.keysHeld[4] = true;
                  this.keysPending[4] = false;
                  break;
               case KEY_NUM4:
                  this.keysHeld[2] = true;
                  this.keysPending[2] = false;
                  break;
               case KEY_NUM6:
                  this.keysHeld[3] = true;
                  this.keysPending[3] = false;
                  break;
               case KEY_NUM8:
                  this.keysHeld[5] = true;
                  this.keysPending[5] = false;
                  break;
               case KEY_NUM5:
                  this.keysHeld[6] = true;
                  this.keysPending[6] = false;
               default:
                  break;
            }
            break;
         case UP:
            this.keysHeld[4] = true;
            this.keysPending[4] = false;
            break;
         case LEFT:
            this.keysHeld[2] = true;
            this.keysPending[2] = false;
            break;
         case RIGHT:
            this.keysHeld[3] = true;
            this.keysPending[3] = false;
            break;
         case DOWN:
            this.keysHeld[5] = true;
            this.keysPending[5] = false;
            break;
         case FIRE:
            this.keysHeld[6] = true;
            this.keysPending[6] = false;
      }

      // '#' and '*' are checked by key code, whatever game action they map to.
      switch (keyCode) {
         case KEY_POUND:
            this.keysHeld[1] = true;
            this.keysPending[1] = false;
            break;
         case KEY_STAR:
            this.keysHeld[0] = true;
            this.keysPending[0] = false;
      }

   }

   public final void keyReleased(int keyCode) {
      // A release clears the held flag and leaves a pending event, which stays set until the game
      // code consumes it or the key is pressed again.
      switch (this.getGameAction(keyCode)) {
         case 0:
            switch (keyCode) {
               case KEY_NUM2:
                  this.keysHeld[4] = false;
                  this.keysPending[4] = true;
                  break;
               case KEY_NUM4:
                  this.keysHeld[2] = false;
                  this.keysPending[2] = true;
                  break;
               case KEY_NUM6:
                  this.keysHeld[3] = false;
                  this.keysPending[3] = true;
                  break;
               case KEY_NUM8:
                  this.keysHeld[5] = false;
                  this.keysPending[5] = true;
                  break;
               case KEY_NUM5:
                  this.keysHeld[6] = false;
                  this.keysPending[6] = true;
               default:
                  break;
            }
            break;
         case UP:
            this.keysHeld[4] = false;
            this.keysPending[4] = true;
            break;
         case LEFT:
            this.keysHeld[2] = false;
            this.keysPending[2] = true;
            break;
         case RIGHT:
            this.keysHeld[3] = false;
            this.keysPending[3] = true;
            break;
         case DOWN:
            this.keysHeld[5] = false;
            this.keysPending[5] = true;
            break;
         case FIRE:
            this.keysHeld[6] = false;
            this.keysPending[6] = true;
      }

      switch (keyCode) {
         case KEY_POUND:
            this.keysHeld[1] = false;
            this.keysPending[1] = true;
            break;
         case KEY_STAR:
            this.keysHeld[0] = false;
            this.keysPending[0] = true;
      }

   }

   private void drawMenuBackground(Graphics graphics) {
      graphics.drawImage(this.menuImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Returns null when the resource cannot be read or decoded; playSound accepts that null and
    * skips it. prefetch readies the player ahead of its first start.
    */
   private Player loadPlayer(String resource, String contentType) {
      Player player = null;

      try {
         player = Manager.createPlayer(this.getClass().getResourceAsStream(resource), contentType);
         player.prefetch();
      } catch (IOException ioError) {
      } catch (MediaException mediaError) {
      }

      return player;
   }

   /**
    * Stops and rewinds before starting, so a sound that is still playing restarts from the
    * beginning. Does nothing when sound is off or the player failed to load.
    */
   public final void playSound(Player player) {
      if (this.soundOn) {
         if (player != null) {
            try {
               player.stop();
               player.setMediaTime(0L);
               player.start();
            } catch (MediaException mediaError) {
            }

         }
      }
   }

   // Fast approximation of atan2(y, x) in radians
   public static float atan2Approx(float y, float x) {
      float ratio;
      // Uses atan(z) ≈ z / (1 + 0.28 z²) for |z| < 1 and π/2 − z / (z² + 0.28) otherwise, then
      // shifts the result by ±π into the right quadrant. Example: y = 1, x = 1 gives 1.5708 −
      // 1/1.28 = 0.7896, close to π/4 = 0.7854.
      float coefficient = 0.28F;
      float pi = 3.1415927F;
      float angle;
      if (x != 0.0F) {
         // For |y/x| < 1 the direct formula is used, and when x < 0 the result moves by π toward
         // the sign of y.
         if (Math.abs(ratio = y / x) < 1.0F) {
            angle = ratio / (1.0F + coefficient * ratio * ratio);
            if (x < 0.0F) {
               if (y < 0.0F) {
                  return angle - pi;
               }

               return angle + pi;
            }
         } else {
            // For |y/x| >= 1 the complementary formula is already right when y > 0, whatever the
            // sign of x, and y < 0 subtracts π. Example: y = -2, x = -1 gives 1.5708 − 2/4.28 =
            // 1.1035, and subtracting π gives -2.038.
            angle = 1.5707963F - ratio / (ratio * ratio + coefficient);
            if (y < 0.0F) {
               return angle - pi;
            }
         }

         return angle;
      } else if (y > 0.0F) {
         return 1.5707963F;
      } else {
         // For x = 0 the result is ±π/2 by the sign of y, and 0 when both are 0.
         return y == 0.0F ? 0.0F : -1.5707963F;
      }
   }
}
