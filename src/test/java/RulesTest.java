/*
 * Checks the rules on objects the tests build themselves, beside one MIDlet started for the whole
 * class that supplies the display, canvas and record store. High-score tests build a
 * PlayerNameForm and a HighScores, then drive them with submitScore, saveEntries and fresh loads.
 * Table tests take a new canvas from Phone.table(), place balls with setPosition or Phone.pot, and
 * move the rules on with Phone.frame or by calling updateState and autoAim by reflection. Fields
 * are read and set by their names, so renaming them in the game breaks these tests.
 */
import java.io.File;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: high scores, the menu, ball motion, the pocket rules and the money
 * branches, on the objects the game builds, beside a running MIDlet that gives them a display
 * and a record store.
 */
public class RulesTest
{
  /**
   * The six rows a table holds when loaded from an empty or unreadable store.
   */
  private static final String PLACEHOLDERS =
    "Noname 0, Noname 0, Noname 0, Noname 0, Noname 0, Noname 0";

  @BeforeClass
  public static void startPhone() throws Exception
  {
    Phone.start(false);
  }

  @AfterClass
  public static void quitPhone() throws Exception
  {
    Phone.quit();
  }

  private static PlayerNameForm player(String name)
  {
    // The name is set by sending the form's OK command, as a player would, so getPlayerName
    // returns what the form made of the typed text.
    PlayerNameForm form = new PlayerNameForm(Phone.display(), Phone.canvas);
    Phone.enterName(form, name);
    return form;
  }

  private static HighScores scores(PlayerNameForm form)
  {
    // A table laid out for 176 by 208 pixels; each construction loads the rows from the store
    // afresh.
    return new HighScores(form, 176, 208, Font.getDefaultFont());
  }

  /**
   * A table loaded from an empty record store, so it holds the six placeholder rows.
   */
  private static HighScores emptyScores(PlayerNameForm form) throws Exception
  {
    RecordStore.deleteRecordStore("cspool.hsc");
    return scores(form);
  }

  private static void submit(HighScores scores, PlayerNameForm form, String name, int score)
  {
    // The form's name is changed before each submit, since submitScore files the score under the
    // form's current name.
    Phone.enterName(form, name);
    scores.submitScore(score);
  }

  @Test
  public void newNamesMustBeatTheLastRowAndKnownNamesOnlyTheirOwnScore() throws Exception
  {
    PlayerNameForm form = player("Ann");
    HighScores scores = emptyScores(form);
    assertEquals(PLACEHOLDERS, Phone.rows(scores));
    // 0 does not beat the last row's 0; 50 under Ann enters. "ANN" 40 and "ann" 50 count as Ann
    // and don't beat her own 50, so the row is unchanged. "aNN" 60 does, replacing the row and its
    // spelling.
    scores.submitScore(0);
    assertEquals(PLACEHOLDERS, Phone.rows(scores));
    scores.submitScore(50);
    submit(scores, form, "ANN", 40);
    submit(scores, form, "ann", 50);
    assertEquals("Ann 50, Noname 0, Noname 0, Noname 0, Noname 0, Noname 0", Phone.rows(scores));
    submit(scores, form, "aNN", 60);
    assertEquals("aNN 60, Noname 0, Noname 0, Noname 0, Noname 0, Noname 0", Phone.rows(scores));
    // The row at index 0 matches the current name. Once P1 to P5 fill the table, Late's 10 only
    // ties the last row and stays out (-1). Its 11 then beats the last row and pushes P1 out.
    assertEquals(0, scores.findCurrentEntry());
    for (int i = 1; i <= 5; i++)
    {
      submit(scores, form, "P" + i, i * 10);
    }
    submit(scores, form, "Late", 10);
    assertEquals("aNN 60, P5 50, P4 40, P3 30, P2 20, P1 10", Phone.rows(scores));
    assertEquals(-1, scores.findCurrentEntry());
    submit(scores, form, "Late", 11);
    assertEquals("aNN 60, P5 50, P4 40, P3 30, P2 20, Late 11", Phone.rows(scores));
  }

  @Test
  public void equalScoresKeepTheOlderRowsFirst() throws Exception
  {
    PlayerNameForm form = player("A");
    HighScores scores = emptyScores(form);
    // E's 30 lands after the older B and C with 30, but before D's 10.
    submit(scores, form, "A", 50);
    submit(scores, form, "B", 30);
    submit(scores, form, "C", 30);
    submit(scores, form, "D", 10);
    submit(scores, form, "E", 30);
    assertEquals("A 50, B 30, C 30, E 30, D 10, Noname 0", Phone.rows(scores));
  }

  @Test
  public void savedRowsLoadBackAndATruncatedRecordFallsBackToThePlaceholders() throws Exception
  {
    PlayerNameForm form = player("Ann");
    HighScores scores = emptyScores(form);
    submit(scores, form, "Bob", 20);
    submit(scores, form, "Ann", 70);
    // Saving twice must not duplicate rows: a new table loaded from the store sees each row once.
    scores.saveEntries();
    scores.saveEntries();
    assertEquals("Ann 70, Bob 20, Noname 0, Noname 0, Noname 0, Noname 0",
      Phone.rows(scores(form)));
    RecordStore store = RecordStore.openRecordStore("cspool.hsc", false);
    // One record too short to read back makes the whole load fall back to the placeholders, not
    // just that row.
    store.addRecord(new byte[] {0, 9, 65}, 0, 3);
    store.closeRecordStore();
    assertEquals(PLACEHOLDERS, Phone.rows(scores(form)));
  }

  @Test
  public void aStoreThatCannotOpenGivesThePlaceholdersAndSavesNothing() throws Exception
  {
    PlayerNameForm form = player("Ann");
    RecordStore.deleteRecordStore("cspool.hsc");
    // A folder where the store's file belongs makes every open fail.
    File blocker = new File(System.getProperty("user.home"),
      ".microemulator/suite-null/cspool.hsc.rs");
    // mkdirs must succeed, or no folder blocks the open and the test proves nothing.
    assertTrue(blocker.mkdirs());
    try
    {
      HighScores scores = scores(form);
      assertEquals(PLACEHOLDERS, Phone.rows(scores));
      submit(scores, form, "Ann", 30);
      scores.saveEntries();
      // The folder is still a directory after the save, so the failed open wrote nothing over it;
      // the finally removes it so later opens work.
      assertTrue(blocker.isDirectory());
    }
    finally
    {
      blocker.delete();
    }
  }

  @Test
  public void anEmptyNameBecomesPlayer()
  {
    // An empty typed name is stored as "Player".
    assertEquals("Player", player("").getPlayerName());
  }

  @Test
  public void withAGameOnTheMenuWrapsOverResume()
  {
    // This canvas only supplies the keysPending array that handleInput reads.
    PoolCanvas input = new PoolCanvas(Phone.midlet, Phone.display());
    OptionMenu menu = new OptionMenu(new String[8], 8, new Bounds(0, 0, 176, 208),
      Font.getDefaultFont());
    // With zeroIndexed on, resetSelection starts at 0. Slot 4 moves up, wrapping from 0 to 7, and
    // slot 5 moves down, wrapping from 7 to 0. Each key is cleared once taken.
    menu.zeroIndexed = true;
    menu.resetSelection();
    assertEquals(0, menu.selected);
    input.keysPending[4] = true;
    menu.handleInput(input);
    assertEquals(7, menu.selected);
    input.keysPending[5] = true;
    menu.handleInput(input);
    assertEquals(0, menu.selected);
    assertFalse(input.keysPending[5]);
  }

  @Test
  public void powerBarClampsToItsRange()
  {
    ProgressBar bar = new ProgressBar(0, 0, 12, 80, 255, 255, 255, 255, 0, 0, 100);
    // Values outside 0 to 100 go to the nearer end: -10 gives 0 and 130 gives 100.
    bar.setValue(-10);
    assertEquals(0, bar.getValue());
    bar.setValue(130);
    assertEquals(100, bar.getValue());
  }

  @Test
  public void atan2ApproxFollowsAtan2InAllQuadrantsAndOnTheAxes()
  {
    // The points cover all four quadrants at steep and shallow slopes, the four half-axes and the
    // origin, where Math.atan2 gives 0; each must match within 0.01 radians.
    float[][] points = {{1, 3}, {3, 1}, {-1, 3}, {-3, 1}, {-1, -3}, {-3, -1}, {1, -3}, {3, -1},
      {0, 2}, {0, -2}, {2, 0}, {-2, 0}, {0, 0}};
    for (int i = 0; i < points.length; i++)
    {
      float x = points[i][0], y = points[i][1];
      assertEquals(x + "," + y, Math.atan2(y, x), PoolCanvas.atan2Approx(y, x), 0.01);
    }
  }

  @Test
  public void ballsMoveInHundredthsOfAPixelAndSlowDown() throws Exception
  {
    PoolCanvas table = Phone.table();
    Ball ball = Phone.ball(table, 5);
    // Speeds are in hundredths of a pixel per step. 250 and -150 read as 102 and 99 after one step
    // and 105 and 97 after two, so the fractions carry from step to step.
    ball.setPosition(100, 100);
    ball.setSpeed(250, -150);
    ball.advance(0);
    assertEquals(102, ball.getX());
    assertEquals(99, ball.getY());
    ball.advance(0);
    assertEquals(105, ball.getX());
    assertEquals(97, ball.getY());
    // An advance of 21 takes one hundredth off each speed's size, 250 to 249 and -150 to -149, and
    // stops speeds of size 1 at 0.
    ball.advance(21);
    assertEquals(249, ball.getDx());
    assertEquals(-149, ball.getDy());
    ball.setSpeed(1, -1);
    ball.advance(21);
    assertEquals(0, ball.getDx());
    assertEquals(0, ball.getDy());
  }

  @Test
  public void ballsBounceOffAllFourCushions() throws Exception
  {
    PoolCanvas table = Phone.table();
    Bounds edge = table.tableBounds;
    Ball ball = Phone.ball(table, 5);
    // Each position puts the ball just inside a cushion, moving toward it; one step reverses that
    // speed component and keeps its size.
    ball.setPosition(edge.right - 11, 100);
    ball.setSpeed(100, 0);
    ball.advance(0);
    assertEquals(-100, ball.getDx());
    ball.setPosition(edge.left + 1, 100);
    ball.advance(0);
    assertEquals(100, ball.getDx());
    ball.setPosition(100, edge.bottom - 11);
    ball.setSpeed(0, 100);
    ball.advance(0);
    assertEquals(-100, ball.getDy());
    ball.setPosition(100, edge.top + 1);
    ball.advance(0);
    assertEquals(100, ball.getDy());
  }

  @Test
  public void aHeadOnHitPassesTheSpeedToTheRestingBall() throws Exception
  {
    PoolCanvas table = Phone.table();
    Ball moving = Phone.ball(table, 5), resting = Phone.ball(table, 6);
    moving.setPosition(100, 100);
    // Nine pixels apart the balls overlap, yet with both at rest the collision changes nothing.
    resting.setPosition(109, 100);
    resting.collideWith(moving);
    assertEquals(0, moving.getDx());
    moving.setSpeed(200, 0);
    // Head-on at 200, the mover stops and the resting ball takes 200 (within 1) straight along x;
    // afterwards the two no longer overlap.
    moving.collideWith(resting);
    assertEquals(0, moving.getDx());
    assertEquals(200, resting.getDx(), 1);
    assertEquals(0, resting.getDy());
    assertFalse(moving.overlaps(resting));
  }

  @Test
  public void eachShooterCountsItsOwnGroupAndTheTurnStaysOnlyAfterAnOwnPot() throws Exception
  {
    PoolCanvas table = Phone.table();
    // In the player's turn, ball 3 sets playerGroup to 2 and counts for the player, while ball 10
    // counts for the phone.
    Phone.pot(table, 3);
    Phone.pot(table, 10);
    // A ball that only touches a pocket's edge stays on the table.
    Phone.ball(table, 12).setPosition(table.pockets[0].right, table.pockets[0].top);
    // One 20 ms frame drops both potted balls but leaves ball 12, since boxes that only touch do
    // not intersect.
    Phone.frame(table, 20);
    assertTrue(Phone.ball(table, 12).isVisible());
    assertEquals(2, Phone.get(table, "playerGroup"));
    assertEquals(1, Phone.get(table, "playerBallsDown"));
    assertEquals(1, Phone.get(table, "phoneBallsDown"));
    // A set shotFired has the next frame judge the shot: after an own pot the turn stays, and
    // after a shot that pots nothing it passes.
    Phone.set(table, "shotFired", true);
    Phone.frame(table, 20);
    assertTrue((Boolean) Phone.get(table, "playerTurn"));
    Phone.set(table, "shotFired", true);
    Phone.frame(table, 20);
    assertFalse((Boolean) Phone.get(table, "playerTurn"));

    table = Phone.table();
    // When the phone pots ball 3 first, playerGroup becomes 3 and the hint becomes image 9.
    Phone.set(table, "playerTurn", false);
    Phone.pot(table, 3);
    Phone.frame(table, 20);
    assertEquals(3, Phone.get(table, "playerGroup"));
    assertSame(((Image[]) Phone.get(table, "ballImages"))[9], Phone.get(table, "hintImage"));
    assertEquals(1, Phone.get(table, "phoneBallsDown"));
    Ball cue = Phone.ball(table, 0);
    int spotX = cue.getX(), spotY = cue.getY();
    // Ball 11 counts for the player, and the potted cue ball goes back to its spot; a 150 ms frame
    // later the phone has shot.
    Phone.pot(table, 11);
    Phone.pot(table, 0);
    Phone.frame(table, 20);
    assertEquals(1, Phone.get(table, "playerBallsDown"));
    assertTrue(cue.isVisible());
    assertEquals(spotX, cue.getX());
    assertEquals(spotY, cue.getY());
    Phone.frame(table, 150);
    assertTrue(cue.getDx() != 0 || cue.getDy() != 0);
  }

  @Test
  public void aPoundReleasedDuringThePhonesTurnDoesNotShootWhenTheTurnComesBack()
    throws Exception
  {
    PoolCanvas table = Phone.table();
    Phone.set(table, "playerTurn", false);
    // A POUND released in the phone's turn is taken by updateState then. When the turn comes back,
    // the next updateState must not fire.
    table.keyPressed(Phone.POUND);
    table.keyReleased(Phone.POUND);
    Phone.call(table, "updateState");
    Phone.set(table, "shotFired", true);
    Phone.frame(table, 20);
    assertTrue((Boolean) Phone.get(table, "playerTurn"));
    Phone.call(table, "updateState");
    assertFalse((Boolean) Phone.get(table, "shotFired"));
  }

  @Test
  public void thePhoneAimsAtItsOwnGroupAndAtBallEightOnlyAfterItsSeven() throws Exception
  {
    PoolCanvas table = Phone.table();
    Phone.set(table, "playerTurn", false);
    // With playerGroup 2 the phone aims at ball 9; once its own count reaches 7 it aims at ball 8.
    Phone.set(table, "playerGroup", 2);
    Phone.call(table, "autoAim");
    assertAimedAt(table, 9);
    Phone.set(table, "phoneBallsDown", 7);
    Phone.call(table, "autoAim");
    assertAimedAt(table, 8);
  }

  private static void assertAimedAt(PoolCanvas table, int index)
  {
    Ball cue = Phone.ball(table, 0), target = Phone.ball(table, index);
    // The aim sets the cue speed to four times the offset from cue ball to target, on each axis.
    assertEquals((target.getX() - cue.getX()) * 4, cue.getDx());
    assertEquals((target.getY() - cue.getY()) * 4, cue.getDy());
  }

  @Test
  public void ballEightWinsOnlyAfterTheShootersSeven() throws Exception
  {
    PoolCanvas table = Phone.table();
    // The player potting ball 8 after its seven wins 70 (100 to 170, state 12). The phone potting
    // it early gives the player a 50 win (150). The phone potting it after its seven costs the
    // player 50 (state 13).
    Phone.set(table, "playerBallsDown", 7);
    Phone.pot(table, 8);
    Phone.frame(table, 20);
    assertEquals(12, Phone.get(table, "state"));
    assertEquals(170, table.money);

    table = Phone.table();
    Phone.set(table, "playerTurn", false);
    Phone.pot(table, 8);
    Phone.frame(table, 20);
    assertEquals(12, Phone.get(table, "state"));
    assertEquals(150, table.money);

    table = Phone.table();
    Phone.set(table, "playerTurn", false);
    Phone.set(table, "phoneBallsDown", 7);
    Phone.pot(table, 8);
    Phone.frame(table, 20);
    assertEquals(13, Phone.get(table, "state"));
    assertEquals(50, table.money);
  }

  @Test
  public void resultScreensRerackUntilTheMoneyRunsOutAndThenGoToTheMenuIfUnlisted()
    throws Exception
  {
    // With the store emptied, a final 0 does not beat the placeholder rows, so the game goes back
    // to the menu.
    RecordStore.deleteRecordStore("cspool.hsc");
    PoolCanvas table = Phone.table();
    Phone.pot(table, 8);
    Phone.frame(table, 20);
    // State 13 is still shown at 2.9 s; within 200 ms more the table is reracked with ball 8 back
    // and 50 money.
    Phone.frame(table, 2900);
    assertEquals(13, Phone.get(table, "state"));
    Phone.frame(table, 200);
    assertEquals(6, Phone.get(table, "state"));
    assertTrue(Phone.ball(table, 8).isVisible());
    assertEquals(50, table.money);
    Phone.pot(table, 8);
    Phone.frame(table, 20);
    // A second early ball 8 leaves 0 money: state 7 after 3001 ms, then state 4 after another 3001
    // ms.
    Phone.frame(table, 3001);
    assertEquals(7, Phone.get(table, "state"));
    Phone.frame(table, 3001);
    assertEquals(4, Phone.get(table, "state"));
  }

  @Test
  public void creditsAfterAWonLevelCloseToTheScores() throws Exception
  {
    PoolCanvas table = Phone.table();
    // After a won level with 1000 listed, fire in the credits (slot 6) leads to the scores, state
    // 11.
    Phone.set(table, "levelWon", true);
    ((HighScores) Phone.get(table, "highScores")).submitScore(1000);
    Phone.set(table, "state", 10);
    table.keysPending[6] = true;
    Phone.call(table, "updateState");
    assertEquals(11, Phone.get(table, "state"));
  }
}
