import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the game screen, which these sources do not hold. It has only the members
 * that Casper_K700i uses and walks through the screens with no gameplay.
 */
public class a extends Canvas
{
  private static final String[] NAMES = { "Start", "Title", "Story", "Level 1", "Level 2", "Boss level", "Paused" };
  // Soft keys and tune asked for on entering each screen, by its number; tune 0 asks for none.
  private static final int[] SOFT_KEYS = { 0, 2, 1, 3, 3, 3, 1 };
  private static final int[] TUNES = { 0, 4, 1, 2, 3, 5, 0 };

  public int I;
  public int aX;
  public int bk;
  public int co;
  public int bc;
  public int a9;
  public int a3;
  public int N;
  public Alert aO;
  public int ae;
  public String[] cc;
  /**
   * Starts equal to I, so the start screen publishes no soft keys or tune on its first paint.
   */
  private int entered;
  private int resumeScreen;

  public a()
  {
    this.co = 1;
    this.bc = 1;
    this.entered = 0;
    this.cc = new String[85];
    this.cc[7] = "Menu";
    this.cc[84] = "Exit";
  }

  public void g()
  {
    // Without this check a second pause would overwrite the saved screen with 6 and resume would
    // stay paused.
    if (this.I != 6) this.resumeScreen = this.I;
    this.I = 6;
    // The tick runs while paused but paint may not, so the tune is stopped here.
    this.a3 = -1;
  }

  protected void paint(Graphics gr)
  {
    if (this.aX != 0)
    {
      this.aX = 0;
      if (this.I == 2) this.I = 3;
      else if (this.I == 3 || this.I == 4)
      {
        this.N = 3;
        this.I++;
      }
      else if (this.I == 5)
      {
        this.aO = new Alert("Well done", "You have won the game!", null, AlertType.INFO);
        this.I = 1;
      }
      else if (this.I == 6)
      {
        this.I = this.resumeScreen;
        // Setting -1 forces the resumed screen to publish its entry requests again, so resuming
        // level 1 asks for soft keys 3 and tune 2.
        this.entered = -1;
      }
    }
    if (this.I == 13)
    {
      this.ae = 1;
      return;
    }
    if (this.I != this.entered)
    {
      this.entered = this.I;
      this.bk = SOFT_KEYS[this.I];
      // A zero tune leaves a3 as it is, so the -1 stop set by g stays pending on the pause screen.
      if (TUNES[this.I] != 0) this.a3 = TUNES[this.I];
      this.a9 = (this.I >= 3 && this.I <= 5) ? 1 : 0;
    }
    gr.setColor(0xffffff);
    gr.fillRect(0, 0, getWidth(), getHeight());
    gr.setColor(0x000000);
    gr.drawString(NAMES[this.I], 4, 4, Graphics.TOP | Graphics.LEFT);
    if (this.I == 1)
    {
      gr.drawString("1 Music on/off", 4, 24, Graphics.TOP | Graphics.LEFT);
      gr.drawString("3 Vibration on/off", 4, 44, Graphics.TOP | Graphics.LEFT);
    }
  }

  protected void keyPressed(int keyCode)
  {
    // The start screen waits for a key, so the title tune is asked for after startApp loaded it.
    if (this.I == 0) this.I = 1;
    else if (this.I == 1)
    {
      if (keyCode == KEY_NUM1)
      {
        // Flips co between 1 and 0, asking for the title tune 4 when turned on and for a stop
        // otherwise.
        this.co = 1 - this.co;
        this.a3 = (this.co == 1) ? 4 : -1;
      }
      else if (keyCode == KEY_NUM3) this.bc = 1 - this.bc;
      else if (getGameAction(keyCode) == FIRE) this.I = 2;
    }
  }
}
