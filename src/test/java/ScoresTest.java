/*
 * Opens the high-score table from a new phone's main menu and reads the scores record (3) back,
 * ten rows in the order they were written, each an int score followed by a UTF name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Job 12: the high-score table from the main menu and the scores record (3). */
public class ScoresTest {

  @Test
  public void tableSavesTheDefaultScoresAndReadsThemBack() throws IOException {
    Phone.toMainMenu();
    assertNull("no scores yet",Phone.record(3));
    // Opening the table (option 3, screen 1) writes the default scores, so record 3 is readable
    // from here on.
    Phone.choose(3,1);
    DataInputStream in=new DataInputStream(new ByteArrayInputStream(Phone.record(3)));
    int[] values={75000,40000,10000,0,0,0,0,0,0,0};
    String[] names={"RED","XY","QZ","DAD","DAD","DAD","DAD","DAD","DAD","DAD"};
    for (int i=0;i<10;i++) {
      assertEquals(values[i],in.readInt());
      assertEquals(names[i],in.readUTF());
    }
    assertEquals("rows shown",3,((Number) Phone.get("scoreRowCount")).intValue());
    Phone.press("5");
    Phone.waitFor("the main menu",5000,() -> Phone.menuReady()&&Phone.screenIndex()==0);
    // The second visit reads the saved record.
    Phone.choose(3,1);
    assertEquals("rows shown from the record",3,((Number) Phone.get("scoreRowCount")).intValue());
  }
}
