/*
 * Shows a form with one text field of at most 11 characters for the player's name. When its OK
 * command fires, it stores the entered text as the name, or "Player" if the field is empty. It
 * then has the canvas show its main menu and makes the canvas current again. getPlayerName returns
 * that stored name.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PlayerNameForm extends Form implements CommandListener
{
	private String playerName;

	private Command okCommand;
	private Display display;
	private PoolCanvas screen;
	private TextField nameField;

 
	public PlayerNameForm(Display display, PoolCanvas screen)
	{
		super(Strings.getText(2));
		this.display = display;
		this.screen = screen;
		setCommandListener(this);		

		// This default means getPlayerName returns "Player" even before OK has ever been pressed.
		playerName = "Player";
		nameField = new TextField(Strings.getText(25) + ":", "", 11, TextField.ANY);
		append(nameField);
		clearNameField();

		okCommand = new Command(Strings.getText(26), Command.OK, 1);
		addCommand(okCommand);
	}
	
	public final void commandAction(Command command, Displayable displayable) 
	{
		if (command == okCommand)
		{
			// The name is stored first, so the canvas already has it available once control
			// returns to it.
			readName(); 
			screen.showMainMenu();
			display.setCurrent(screen);
		}
	}

	private void clearNameField()
	{
		nameField.setString("");
	}

	private void readName()
	{
		playerName = nameField.getString();
		// Empty input, whether blank or cleared, falls back to the same default the constructor
		// set.
		if (playerName.length() == 0)
			playerName = "Player";
	}

	public final String getPlayerName()
	{
		return playerName;
	}
}
