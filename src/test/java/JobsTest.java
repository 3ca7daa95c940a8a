/*
 * Drives CSPoolMIDlet end to end through the Phone helper. Each test starts the MIDlet in the
 * headless host, usually through toMenu or toTable. It then presses keys on the live canvas from
 * the test thread while the game's own loop runs, and reads private fields such as state by
 * reflection. Because the loop runs at the same time, values are checked only after a press or a
 * waitFor with a time limit. Every start(false) wipes the record stores, and only start(true)
 * keeps them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test a job of ../shared/jobs.md, each through the MIDlet as MicroEmulator starts it.
 */
public class JobsTest
{
  /**
   * Runs after every test, passed or failed, so that test's game loop has ended before the next
   * one calls Phone.start.
   */
  @After
  public void quit() throws Exception
  {
    Phone.quit();
  }

  /**
   * Reads the Player held by the canvas's music object; the quit test expects it to be null once
   * the game has quit.
   */
  private static Player music()
  {
    return (Player) Phone.get(Phone.canvas.music, "player");
  }

  private static int field(String name)
  {
    return ((Number) Phone.get(Phone.canvas, name)).intValue();
  }

  private static Object highScores()
  {
    return Phone.get(Phone.canvas, "highScores");
  }

  /**
   * True only when all sixteen balls, the cue ball at index 0 included, are visible and have zero
   * speed on both axes; the tests use it as the sign of a settled, freshly racked table.
   */
  private static boolean stillOnTheTable()
  {
    for (int i = 0; i < 16; i++)
    {
      Ball ball = Phone.ball(Phone.canvas, i);
      if (!ball.isVisible() || ball.getDx() != 0 || ball.getDy() != 0)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Holds a key until the running game has acted on it.
   */
  private static void hold(int key, BooleanSupplier until) throws Exception
  {
    // The key stays down until the condition holds, so the game sees it held over as many frames
    // as it needs before the release.
    Phone.canvas.keyPressed(key);
    Phone.waitFor(until, 3000);
    Phone.canvas.keyReleased(key);
  }

  @Test
  public void startShowsLogoAndPresentsForASecondEachThenTheBlinkingTitleWithLoopingMusic()
    throws Exception
  {
    Phone.start(false);
    // The changes to states 1, 2 and 3 are timed, not just awaited, so the two timed screens must
    // each have lasted about a second.
    Phone.waitFor(() -> Phone.state() == 1, 3000);
    long logo = System.currentTimeMillis();
    Phone.waitFor(() -> Phone.state() == 2, 3000);
    long presents = System.currentTimeMillis();
    Phone.waitFor(() -> Phone.state() == 3, 3000);
    // The 900 ms bound leaves slack for the 10 ms polling of waitFor.
    assertTrue(presents - logo >= 900 && System.currentTimeMillis() - presents >= 900);
    boolean on = false, off = false;
    // pool.mid lasts 2 s: a player that did not loop would be closed after it.
    long end = System.currentTimeMillis() + 2500;
    while (System.currentTimeMillis() < end)
    {
      // Sampled every 20 ms for 2.5 s; the title passes only if blinkOn was seen both true and
      // false in that window.
      boolean blink = (Boolean) Phone.get(Phone.canvas, "blinkOn");
      on |= blink;
      off |= !blink;
      Thread.sleep(20);
    }
    assertTrue(on && off);
    assertEquals(Player.STARTED, music().getState());
  }

  @Test
  public void fireOnTheTitleAsksTheNameAndOkStoresItAndShowsTheMenu() throws Exception
  {
    Phone.toMenu("Ann");
    // The canvas and the high-score table hold the same form as name and profile, so a later score
    // is filed under the typed name.
    PlayerNameForm form = (PlayerNameForm) Phone.get(Phone.canvas, "nameForm");
    assertEquals("Ann", form.getPlayerName());
    assertSame(form, Phone.get(highScores(), "profile"));
  }

  @Test
  public void menuMovesAndWrapsWithoutResumeBeforeAGame() throws Exception
  {
    Phone.toMenu("Ann");
    OptionMenu menu = (OptionMenu) Phone.get(Phone.canvas, "menu");
    // With no game started, entry 0 is left out: the selection starts at 1, UP wraps from 1 to 7,
    // and DOWN wraps from 7 past 0 to 1, so two DOWNs land on 2.
    assertFalse(menu.zeroIndexed);
    assertEquals(1, menu.selected);
    Phone.press(Phone.UP);
    assertEquals(7, menu.selected);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(2, menu.selected);
  }

  @Test
  public void newGameShowsTheLevelForThreeSecondsThenTheRackedTable() throws Exception
  {
    Phone.toMenu("Ann");
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.state() == 5, 3000);
    long level = System.currentTimeMillis();
    assertEquals(1, field("level"));
    Phone.waitFor(() -> Phone.state() == 6, 5000);
    // The racked table appears no sooner than 2.9 s after state 5 was seen, with 100 money and
    // every ball at rest.
    assertTrue(System.currentTimeMillis() - level >= 2900);
    assertEquals(100, Phone.canvas.money);
    assertTrue(stillOnTheTable());
  }

  @Test
  public void arrowsTurnTheAimAndReleasingPoundShootsTheCueBallIntoTheRack() throws Exception
  {
    Phone.toTable();
    // From -90, holding RIGHT turns the aim to -80, which the game holds as the direction (5,
    // -29): mostly up, a little right.
    hold(Phone.RIGHT, () -> field("angleDeg") == -80);
    assertEquals(5, field("dirX"));
    assertEquals(-29, field("dirY"));
    // Turned back to -90 so the shot goes straight up; the rack's y positions are recorded before
    // shooting.
    hold(Phone.LEFT, () -> field("angleDeg") == -90);
    int[] rack = new int[16];
    for (int i = 0; i < 16; i++)
    {
      rack[i] = Phone.ball(Phone.canvas, i).getY();
    }
    // Power builds while POUND is held; its release at 50 or more shoots, after which the cue ball
    // moves up and the bar reads 0.
    hold(Phone.POUND, () -> Phone.canvas.powerBar.getValue() >= 50);
    Ball cue = Phone.ball(Phone.canvas, 0);
    Phone.waitFor(() -> cue.getDy() < 0, 3000);
    assertEquals(0, Phone.canvas.powerBar.getValue());
    // The cue ball runs up into the rack; some racked ball is then knocked from its place.
    Phone.waitFor(() -> {
      for (int i = 1; i < 16; i++)
      {
        if (Phone.ball(Phone.canvas, i).getY() != rack[i])
        {
          return true;
        }
      }
      return false;
    }, 5000);
    // The cue ball itself ends up higher than the spot it started from.
    assertTrue(cue.getY() < rack[0]);
  }

  @Test
  public void pottedBallsSetTheGroupAndTheTurnPassesToThePhoneWhichShootsByItself()
    throws Exception
  {
    Phone.toTable();
    PoolCanvas canvas = Phone.canvas;
    Ball cue = Phone.ball(canvas, 0);
    int spotX = cue.getX(), spotY = cue.getY();
    // Ball 3 potted in the player's turn sets playerGroup to 2 and makes the hint the image at
    // index 1 of ballImages.
    Phone.pot(canvas, 3);
    Phone.waitFor(() -> !Phone.ball(canvas, 3).isVisible(), 3000);
    assertEquals(2, field("playerGroup"));
    assertSame(((javax.microedition.lcdui.Image[]) Phone.get(canvas, "ballImages"))[1],
      Phone.get(canvas, "hintImage"));
    // A potted cue ball comes back, visible, on the spot it started from.
    Phone.pot(canvas, 0);
    Phone.waitFor(() -> cue.getX() == spotX && cue.getY() == spotY && cue.isVisible(), 3000);
    // The shooter potted its own ball, so a shot keeps the turn; the next, potting none, passes it
    // to the phone, which then shoots by itself.
    shootWithoutPower();
    assertTrue((Boolean) Phone.get(canvas, "playerTurn"));
    shootWithoutPower();
    assertFalse((Boolean) Phone.get(canvas, "playerTurn"));
    // No key is pressed here, so cue-ball motion shows the phone shot on its own.
    Phone.waitFor(() -> cue.getDx() != 0 || cue.getDy() != 0, 3000);
  }

  private static void shootWithoutPower() throws Exception
  {
    // Pressing and releasing at once shoots with zero power; the waits let a frame take the key
    // from slot 1 and clear shotFired before the turn is read.
    Phone.canvas.keyPressed(Phone.POUND);
    Phone.canvas.keyReleased(Phone.POUND);
    Phone.waitFor(() -> !Phone.canvas.keysPending[1], 3000);
    Phone.waitFor(() -> !(Boolean) Phone.get(Phone.canvas, "shotFired"), 3000);
  }

  @Test
  public void pottingBallEightBeforeTheSevenLosesFiftyThenTheTableIsReracked() throws Exception
  {
    Phone.toTable();
    // Ball 8 potted with none of the player's seven down takes 50 of the starting 100; state 13
    // shows for about 3 s, then a new rack, with money still 50.
    Phone.pot(Phone.canvas, 8);
    Phone.waitFor(() -> Phone.state() == 13, 3000);
    long shown = System.currentTimeMillis();
    assertEquals(50, Phone.canvas.money);
    Phone.waitFor(() -> Phone.state() == 6, 6000);
    assertTrue(System.currentTimeMillis() - shown >= 2900);
    assertTrue(stillOnTheTable());
    assertEquals(50, Phone.canvas.money);
  }

  @Test
  public void aThousandWinsTheLevelAndSavesTheScoreWhileZeroEndsTheGameAtTheScores()
    throws Exception
  {
    Phone.toTable();
    // 930 plus the 70 for ball 8 after all seven own balls makes exactly 1000, which the test
    // expects to end in state 12.
    Phone.canvas.money = 930;
    for (int i = 1; i <= 7; i++)
    {
      Phone.pot(Phone.canvas, i);
    }
    // Ball 8 is potted only once all seven have dropped, so it is judged after the seventh own
    // ball.
    Phone.waitFor(() -> field("playerBallsDown") == 7, 3000);
    Phone.pot(Phone.canvas, 8);
    Phone.waitFor(() -> Phone.state() == 12, 3000);
    assertEquals(1000, Phone.canvas.money);
    // By state 8 the score is saved: record 1 holds a writeUTF name and then a writeInt score, and
    // the store holds six records.
    Phone.waitFor(() -> Phone.state() == 8, 6000);
    RecordStore store = RecordStore.openRecordStore("cspool.hsc", false);
    DataInputStream first = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    assertEquals("Ann", first.readUTF());
    assertEquals(1000, first.readInt());
    assertEquals(6, store.getNumRecords());
    store.closeRecordStore();
    Phone.waitFor(() -> Phone.state() == 4, 6000);

    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.state() == 6, 5000);
    // 50 money and an early ball 8 leave 0, which leads through state 7 to state 11 instead of a
    // new rack.
    Phone.canvas.money = 50;
    Phone.pot(Phone.canvas, 8);
    Phone.waitFor(() -> Phone.state() == 7, 6000);
    assertEquals(0, Phone.canvas.money);
    Phone.waitFor(() -> Phone.state() == 11, 6000);
  }

  @Test
  public void highScoresShowTheStoredRowsInDescendingOrderAcrossRuns() throws Exception
  {
    Phone.start(false);
    // Six rows are written out of order, straight into the store in the game's record format,
    // before a second start reads them.
    RecordStore store = RecordStore.openRecordStore("cspool.hsc", true);
    String[] names = {"Ann", "Bob", "Cy", "Di", "Ed", "Flo"};
    int[] scores = {300, 700, 500, 100, 900, 200};
    for (int i = 0; i < 6; i++)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(names[i]);
      out.writeInt(scores[i]);
      store.addRecord(bytes.toByteArray(), 0, bytes.size());
    }
    store.closeRecordStore();
    Phone.quit();

    Phone.start(true);
    Phone.waitFor(() -> Phone.state() == 3, 5000);
    Phone.press(Phone.FIRE);
    // "bob" is taken as the stored "Bob" whatever the case, so findCurrentEntry later points at
    // row 1.
    Phone.enterName((PlayerNameForm) Phone.current(), "bob");
    Phone.waitFor(() -> Phone.state() == 4, 3000);
    Phone.choose(3);
    assertEquals(11, Phone.state());
    // The rows come out by score, highest first, whatever order the records were added in.
    assertEquals("Ed 900, Bob 700, Cy 500, Ann 300, Flo 200, Di 100", Phone.rows(highScores()));
    assertEquals(1, ((HighScores) highScores()).findCurrentEntry());
    Phone.press(Phone.FIRE);
    assertEquals(4, Phone.state());
  }

  @Test
  public void starPausesTheTableAndResumeReturnsToItAsItWas() throws Exception
  {
    Phone.toTable();
    Ball cue = Phone.ball(Phone.canvas, 0);
    hold(Phone.POUND, () -> Phone.canvas.powerBar.getValue() >= 30);
    Phone.waitFor(() -> cue.getDy() < 0, 3000);
    hold(Phone.STAR, () -> Phone.state() == 4);
    OptionMenu menu = (OptionMenu) Phone.get(Phone.canvas, "menu");
    // With a game paused, the menu offers entry 0 (Resume) and selects it.
    assertTrue(menu.zeroIndexed);
    assertEquals(0, menu.selected);
    int y = cue.getY();
    // The cue ball's y stays the same for 200 ms, so the table does not move while the menu is
    // shown.
    Thread.sleep(200);
    assertEquals(y, cue.getY());
    Phone.press(Phone.FIRE);
    assertEquals(6, Phone.state());
    // A pause and resume from the host keeps the same running table.
    MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet);
    host.pauseApp();
    host.startApp();
    assertSame(Phone.canvas, Phone.get(Phone.midlet, "game"));
    assertSame(Phone.canvas, Phone.current());
    assertEquals(6, Phone.state());
  }

  @Test
  public void soundEntryTogglesTheLabelTheMusicAndTheEffects() throws Exception
  {
    Phone.toMenu("Ann");
    // The array is read once; the later checks show the game rewrites its entry 2 in place on each
    // toggle.
    String[] labels = (String[]) Phone.get(Phone.canvas, "menuItems");
    Phone.choose(2);
    assertEquals("Sound Off", labels[2]);
    assertFalse((Boolean) Phone.get(Phone.canvas, "soundOn"));
    // Sound off leaves the player in some state other than STARTED, and turning it on starts the
    // player again.
    assertTrue(music().getState() != Player.STARTED);
    Phone.press(Phone.FIRE);
    assertEquals("Sound On", labels[2]);
    assertTrue((Boolean) Phone.get(Phone.canvas, "soundOn"));
    assertEquals(Player.STARTED, music().getState());
  }

  @Test
  public void gameControlsShowTheKeypadHelpUntilFire() throws Exception
  {
    Phone.toMenu("Ann");
    Phone.choose(4);
    assertEquals(9, Phone.state());
    Phone.press(Phone.FIRE);
    assertEquals(4, Phone.state());
  }

  @Test
  public void howToPlayShowsTheDescriptionUntilDismissed() throws Exception
  {
    Phone.toMenu("Ann");
    Phone.choose(5);
    // Entry 5 shows an Alert; dismissing it through the host puts the canvas back on screen in
    // state 4.
    Alert alert = (Alert) Phone.current();
    assertEquals("How to play", alert.getTitle());
    assertEquals(Strings.getText(37), alert.getString());
    MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess()
      .commandAction(Alert.DISMISS_COMMAND, alert);
    Phone.waitFor(() -> Phone.current() == Phone.canvas, 3000);
    assertEquals(4, Phone.state());
  }

  @Test
  public void creditsScrollUntilFireReturnsToTheMenu() throws Exception
  {
    Phone.toMenu("Ann");
    Phone.choose(6);
    assertEquals(10, Phone.state());
    int start = field("creditsY");
    // A drop of more than 5 in creditsY within 3 s shows that the credits scroll.
    Phone.waitFor(() -> field("creditsY") < start - 5, 3000);
    Phone.press(Phone.FIRE);
    assertEquals(4, Phone.state());
  }

  @Test
  public void quitEndsTheLoopReleasesTheMusicAndEndsTheMidletAsDoesADestroy() throws Exception
  {
    Phone.toMenu("Ann");
    Phone.choose(7);
    // The loop clears gameThread as it ends, after which the MIDlet is no longer current and the
    // music player is null.
    Phone.waitFor(() -> Phone.get(Phone.canvas, "gameThread") == null, 3000);
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 3000);
    assertNull(music());

    // A second run checks the other way out: destroyApp(true) must also let the loop thread end
    // within 2 s.
    Phone.start(false);
    Thread loop = (Thread) Phone.get(Phone.canvas, "gameThread");
    Phone.midlet.destroyApp(true);
    loop.join(2000);
    assertFalse(loop.isAlive());
  }
}
