/**
 * Keeps the game's display texts in two parallel tables indexed by the same id. getText reads only
 * the first table, so id 25 gives the name prompt and id 26 the OK label. In the shown entries the
 * two tables differ only at index 23, "Shoot ball" versus "Pause".
 */
public final class Strings
{
	private static final String[][] texts =
	{	{
			"Resume", "New game",
			"High scores", "Game controls",
			"How to play", "Credits",
			"Quit", "Loading, please wait...",
			"Presents", "Level",
			"Game Over", "You Win", 
			"Level Completed", "Press Fire to Start",
			"Controls", "Keys", 
			"Actions", "Move up", 
			"Move down",	"Move left", 
			"Move right", "Select or Fire",
			"Menu", "Shoot ball",
			"Paused", "Enter your name",
			"OK", "Actions", 
			"Bank", "Sound On", 
			"Sound Off", "Highscore",
			"Phone to move","Player to move",
			"Phone", "Winner", 
			"Loser",
			"Brightcue Pool is a mobile version of an addictive billiard (pool) game.\n" + 	
			"You will play the game against your phone to make many $$$" + 
			" without risking your bankroll!\n"
		},
		{
			"Resume", "New game",
			"High scores", "Game controls",
			"How to play", "Credits",
			"Quit", "Loading, please wait...",
			"Presents", "Level",
			"Game Over", "You Win", 
			"Level Completed", "Press Fire to Start",
			"Controls", "Keys", 
			"Actions", "Move up", 
			"Move down",	"Move left", 
			"Move right", "Select or Fire",
			"Menu", "Pause",
			"Paused", "Enter your name",
			"OK", "Actions", 
			"Bank", "Sound On", 
			"Sound Off", "Highscore",
			"Phone to move","Player to move",
			"Phone", "Winner", 
			"Loser",
			"Brightcue Pool is a mobile version of an addictive billiard (pool) game.\n" + 	
			"You will play the game against your phone to make many $$$" + 
			" without risking your bankroll!\n"
		}
	};


	/**
	 * An id outside 0..36 throws ArrayIndexOutOfBoundsException, because nothing checks the range
	 * before indexing.
	 */
	public static String getText(int id)
	{
		return texts[0][id];
	}
}
