/*
 * Keeps the high-score table in memory, reads it from and writes it to the record store
 * cspool.hsc, and draws it centered on screen. The constructor loads saved rows or falls back to
 * placeholders. submitScore changes only the in-memory table through insertSorted; the change is
 * stored only when saveEntries is called afterwards. paint highlights the row whose name matches
 * the player name from the name form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScores
{
  /**
   * Holds ScoreEntry objects in descending score order, kept so by insertSorted; rows with equal
   * scores keep the older row first.
   */
  private Vector entries;

  private Font font;
  private int width, height;
  private PlayerNameForm profile;

  /**
   * Falls back to six placeholder rows when the store can't be read without error or holds no
   * records. submitScore removes one row only after inserting one, or inserts one right after
   * removing one, so the table never becomes empty.
   */
  public HighScores(PlayerNameForm nameForm, int w, int h, Font f)
  {
    profile = nameForm;
    font = f;
    width = w;
    height = h;
    entries = new Vector();

    boolean loaded = loadEntries();

    if (!loaded || getCount() <= 0)
    {
      resetEntries();
    }
  }
    

  private void resetEntries()
  {
    entries.removeAllElements();

    entries.addElement(new ScoreEntry("Noname", 0));
    entries.addElement(new ScoreEntry("Noname", 0));
    entries.addElement(new ScoreEntry("Noname", 0));
    entries.addElement(new ScoreEntry("Noname", 0));
    entries.addElement(new ScoreEntry("Noname", 0));
    entries.addElement(new ScoreEntry("Noname", 0));
  }

  /**
   * Reads each record as a UTF name followed by an int score and inserts it with insertSorted, so
   * the table ends up sorted whatever order the store returns. Returns false if opening, reading
   * or closing fails. A record too short to hold both fields sets false, but the loop still goes
   * on to the next record.
   */
  private boolean loadEntries()
  {
    RecordStore rs = null;
    RecordEnumeration re = null;
    boolean status = true;

    try
    {
      // Open up a record store with a given name
      // If one is not found, create one...
      rs = RecordStore.openRecordStore("cspool.hsc",true);
    }
    catch (RecordStoreException rse)
    {
      System.out.println(rse);
      rse.printStackTrace();

      status = false;
      // With no store there is nothing to read or close.
      return status;
    }

    try
    {
      // now, get an enumeration of all records in the store...
      re = rs.enumerateRecords(null, null, false);
    }
    catch (RecordStoreException rse)
    {
      System.out.println(rse);
      rse.printStackTrace();

      status = false;
    }

    entries.removeAllElements();

    try
    {
      while (re.hasNextElement()) // if there is at least one record
      {
        int recordId = re.nextRecordId();
        ByteArrayInputStream bas =
          new ByteArrayInputStream(rs.getRecord(recordId));
        DataInputStream dis = new DataInputStream(bas);

        try
        {
          insertSorted(new ScoreEntry(
            dis.readUTF(),
            dis.readInt()
          ));
        }
        catch (EOFException eof)
        {
          System.out.println(eof);
          eof.printStackTrace();

          status = false;
        }
      }
    }
    catch (RecordStoreException rse)
    {
      System.out.println(rse);
      rse.printStackTrace();

      status = false;
    }
    catch (IOException ex)
    {
      System.out.println(ex);
      ex.printStackTrace();

      status = false;
    }

    try
    {
      rs.closeRecordStore();
    }
    catch (RecordStoreException rse)
    {
      System.out.println(rse);
      rse.printStackTrace();

      status = false;
    }

    return status;
  }

  /**
   * Rewrites the store from scratch: it deletes every existing record, then writes each entry as
   * its own record holding a writeUTF name and then a writeInt score, the layout loadEntries
   * reads. Each failure is printed, and the steps after it still run.
   */
  public final void saveEntries() {
    RecordStore rs = null;
    RecordEnumeration re = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    int i;

    try
    {
      // Open up a record store with a given name
      // If one is not found, create one...
      rs = RecordStore.openRecordStore("cspool.hsc", true);
    }
    catch (RecordStoreException rse)
    {
      System.out.println(rse);
      rse.printStackTrace();
      return;
    }

    try
    {
      // now, get an enumeration of all records in the store...
      re = rs.enumerateRecords(null, null, false);
    }
    catch (RecordStoreException rse)
    {
      System.out.println(rse);
      rse.printStackTrace();
    }

    try
    {
      while (re.hasNextElement()) // if there is at least one record
      {
        int recordId = re.nextRecordId();
        try
        {
          rs.deleteRecord(recordId);
        }
        catch (RecordStoreException rse)
        {
          System.out.println(rse);
          rse.printStackTrace();
        }
      }
    }
    catch (RecordStoreException rse)
    {
      System.out.println(rse);
      rse.printStackTrace();
    }

    for (i = 0; i < getCount(); i++)
    {
      ScoreEntry entry = (ScoreEntry)entries.elementAt(i);

      try
      {
        dos.writeUTF(entry.name);
        dos.writeInt(entry.score);
        dos.flush();
      }
      catch (IOException ie)
      {
        System.out.println(ie);
        ie.printStackTrace();
      }

      byte[] record = baos.toByteArray();

      try {
        rs.addRecord(record, 0, record.length);
        // Empties the buffer so the next record holds only its own name and score.
        baos.reset();
      }
      catch (RecordStoreException rse) 
      {
        System.out.println(rse);
        rse.printStackTrace();
      }
    }

    try {
      rs.closeRecordStore();
    }
    catch (RecordStoreException rse)
    {
      System.out.println(rse);
      rse.printStackTrace();
    }
  }

  private int getCount()
  {
    return entries.size();
  }

  /**
   * Keeps one row per player name and a fixed row count. If the current name is already listed, a
   * higher score replaces that row. Otherwise the score must beat the last row; it is then
   * inserted and the last row is dropped. Example: with six rows whose lowest score is 0,
   * submitting 10 for a new name inserts it and removes the 0 row, leaving six rows.
   */
  public final void submitScore(int score)
  {
    ScoreEntry entry = new ScoreEntry(profile.getPlayerName(),
      score);

    int index;

    if ((index = findCurrentEntry()) != -1)
    {
      ScoreEntry ent = (ScoreEntry)entries.elementAt(index);
      if (entry.score > ent.score) {
        entries.removeElementAt(index);
        insertSorted(entry);
      }
    }
    else
    {
      ScoreEntry ent = (ScoreEntry)entries.elementAt(getCount() - 1);
      if (entry.score > ent.score) {
        insertSorted(entry);
        entries.removeElementAt(getCount() - 1);
      }
    }
  }

  /**
   * Places the entry before the first row with a strictly lower score, or appends it. Example:
   * with scores 50, 30, 30, a new 30 is appended at the end, while a new 40 lands at index 1.
   */
  private void insertSorted(ScoreEntry entry)
  {
    Enumeration en = entries.elements();
    while (en.hasMoreElements())
    {
      ScoreEntry entry2 = (ScoreEntry)en.nextElement();
      if (entry2.score < entry.score)
      {
        entries.insertElementAt(entry,
          entries.indexOf(entry2));
        return;
      }
    }

    // else 
    entries.addElement(entry);
  }

  /**
   * Matches names without regard to case by upper-casing both sides, and returns the first
   * matching index or -1.
   */
  public final int findCurrentEntry()
  {
    String profile = this.profile.getPlayerName().toUpperCase();
    int i;

    for (i = 0; i < getCount(); i++)
    {
      ScoreEntry entry = (ScoreEntry)entries.elementAt(i);
      if (profile.compareTo(entry.name.toUpperCase()) == 0)
      {
        return i;
      }
    }

    return -1;
  }

  /**
   * Vertically centers a block of count plus two lines (the header, one blank line, then one line
   * per entry), with 3 pixels between lines. Example: six entries, font height 12 and height 160
   * give 8 lines and a block of 96+21=117 pixels, so yoff is 21.
   */
  public final void paint(Graphics g)
  {
    String header = Strings.getText(2);
    int headListHeight = (getCount() + 2);
    int yoff = (height - (font.getHeight() * 
      headListHeight + 3 * (headListHeight - 1))) / 2;
    int scoresWidth;
    int currentScoresWidth;
    int left;
    int right;

    g.setFont(font);
    g.setColor(0x40, 0x40, 0x40);

    // draw header
    scoresWidth = font.stringWidth(header);
    left = (width - scoresWidth) / 2;

    // Each string is drawn twice, dark first and then lighter one pixel down and to the right, to
    // give a shadow.
    g.drawString(header, left, yoff, Graphics.LEFT|Graphics.TOP);
    g.setColor(0xff, 0xff, 0xff);
    g.drawString(header, left+1, yoff+1, Graphics.LEFT|Graphics.TOP);

    // Skips the header line and one blank line, plus one 3-pixel gap.
    int entryY = yoff + (font.getHeight() + font.getHeight() + 3);

    // draw the entries
    scoresWidth = font.stringWidth("Marta Klein   9999");
    // The column width comes from a fixed sample string, so names start at left and scores are
    // right-aligned to right.
    left = (width - scoresWidth) / 2;
    right = left + font.stringWidth("Marta Klein   9999");

    String currentProfile = profile.getPlayerName().toUpperCase();

    int i;

    for (i = 0; i < getCount(); i++)
    {
      ScoreEntry entry = (ScoreEntry)entries.elementAt(i);
      String out = entry.name;

      // The current player's row is drawn in white; all other rows use gray.
      if (currentProfile.compareTo(entry.name.toUpperCase()) == 0)
      {
        g.setColor(0x40, 0x40, 0x40);
        g.drawString(out, left, entryY,
          Graphics.LEFT|Graphics.TOP);
        g.setColor(0xff, 0xff, 0xff);
        g.drawString(out, left+1, entryY+1,
          Graphics.LEFT|Graphics.TOP);

        out = Integer.toString(entry.score);
        g.setColor(0x40, 0x40, 0x40);
        g.drawString(out,
          right-font.stringWidth(out),
          entryY, Graphics.LEFT|Graphics.TOP);
        g.setColor(0xff, 0xff, 0xff);
        g.drawString(out,
          right-font.stringWidth(out)+1,
          entryY+1, Graphics.LEFT|Graphics.TOP);
      }
      else
      {
        g.setColor(0x40, 0x40, 0x40);
        g.drawString(out, left, entryY,
          Graphics.LEFT|Graphics.TOP);
        g.setColor(0x80, 0x80, 0x80);
        g.drawString(out, left+1, entryY+1,
          Graphics.LEFT|Graphics.TOP);

        out = Integer.toString(entry.score);
        g.setColor(0x40, 0x40, 0x40);
        g.drawString(out,
          right-font.stringWidth(out),
          entryY, Graphics.LEFT|Graphics.TOP);
        g.setColor(0x80, 0x80, 0x80);
        g.drawString(out,
          right-font.stringWidth(out)+1,
          entryY+1, Graphics.LEFT|Graphics.TOP);
      }

      entryY += font.getHeight() + 3;
    }
  }
}
