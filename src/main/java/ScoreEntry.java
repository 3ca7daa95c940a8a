/**
 * Holds one high-score row: a player name and its score.
 */
final class ScoreEntry
{
  public String name;

  public int score;

  public ScoreEntry()
  {
    name = "";
    score = 0;
  }

  public ScoreEntry(String name, int score)
  {
    this.name = name;
    this.score = score;
  }
}
