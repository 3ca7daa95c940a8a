import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
{
  private Player player = null;
       
  public MidiPlayer()
  {
    player = null;
  }

  /**
   * Stops and closes any previous player, so one is held at a time. True means realized only;
   * playback starts in setLooping.
   */
  public final boolean play(String name)
  {
    InputStream iStream = null;
    try
    {
      // stop midi if playing
      stop();
      
      // release resources
      release();
      
      // open midi storage - resource
      iStream = this.getClass().
        getResourceAsStream(name);
      
      // provide proper player
      player = Manager.createPlayer(iStream,
        "audio/midi");
      
      // loading
      if (player != null)
        player.realize();
      
      return true;
    }
    catch (Exception e)
    {
      // A partly built player is closed and cleared, so stop, release and setLooping then do
      // nothing.
      if (player != null)
      {
        // free player resources
        player.close();
      }
      else if (iStream != null)
      {
        // createPlayer failed, so the stream was never handed to a player
        try
        {
          iStream.close();
        }
        catch (IOException ignore)
        {
        }
      }
      player = null;
      return false;
    }
  }
         
  public final void release()
  {
    if (player != null)
    {
      player.close();
      player = null;
    }
  }

  /**
   * The player stays realized for a later restart; release closes it.
   */
  public final void stop()
  {
    try
    {
      if (player != null)
      {
        player.stop();
      }
    }
    catch (MediaException e)
    {
    }
  }

  public final void setLooping(boolean on)
  {
    try
    {
      if (player != null)
      {
        // set unlimited loop count or one
        player.setLoopCount( on? -1 : 1 );

        //'kick off' the sound playback
        player.start();
      }
    }
    catch (MediaException e)
    {
    }
  }
}
