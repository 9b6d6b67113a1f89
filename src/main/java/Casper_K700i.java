/*
 * A MIDlet that shows the game canvas, loads five looping MIDI tunes and runs a timer task that
 * polls fields of the game object to carry out its requests. The game sets fields such as bk, a3,
 * N, aO and ae. GameTask reads them on each tick and turns them into soft-key commands, tune
 * changes, vibration, alerts or shutdown, clearing most of them once handled. The task is
 * scheduled in the constructor, before startApp loads the players. So a tune requested earlier
 * finds a null player and only stops playback.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Casper_K700i extends MIDlet implements CommandListener
{
  public final a game;
  public Alert alert;
  public int started;
  Player cutscenePlayer;
  Player ingame1Player;
  Player ingame2Player;
  Player titlePlayer;
  Player bossPlayer;
  /**
   * The tune last started by playSound, or null when nothing is playing.
   */
  Player currentPlayer;
  /**
   * Stays at the int default 0 until startApp runs, so playSound ignores tune requests before
   * then.
   */
  public int soundAvailable;
  private Display display;
  private Timer timer;
  private GameTask gameTask;
  public int mode;
  Command okCommand;
  Command exitCommand;
  /**
   * The game.bk value the soft keys were last built for; -1 means no commands have been added yet.
   */
  int lastCommand;
  private static Image image;

  public Casper_K700i()
  {
    this.game = new a();
    this.cutscenePlayer = null;
    this.ingame1Player = null;
    this.ingame2Player = null;
    this.titlePlayer = null;
    this.bossPlayer = null;
    this.currentPlayer = null;
    this.lastCommand = -1;
    this.started = 0;
    this.mode = 0;
    this.timer = new Timer();
    this.gameTask = new GameTask(this);
    // A zero delay and a 1 ms period make the task run almost continuously, but it does nothing
    // until setCanvas below gives it a non-null canvas.
    this.timer.schedule(this.gameTask, 0L, 1L);
    this.display = Display.getDisplay(this);

    this.gameTask.setCanvas(this.game);
  }

  public void startApp()
  {
    // startApp can be called again after pauseApp; the flag keeps the display setup and the
    // players from being created twice.
    if (this.started != 0) return;
    this.started = 1;
    this.display.setCurrent(this.game);
    this.game.setCommandListener(this);

    // Set before the loads so any failing createPlayer drops it to 0; players created before the
    // failure stay assigned and are still closed in destroyApp.
    this.soundAvailable = 1;
    try {
      this.cutscenePlayer = Manager.createPlayer(this.game.getClass().getResourceAsStream("/03_casper_story_cutscene_4ch.mid"), "audio/midi");
      this.ingame1Player = Manager.createPlayer(this.game.getClass().getResourceAsStream("/01_casper_ingame1_4ch.mid"), "audio/midi");
      this.ingame2Player = Manager.createPlayer(this.game.getClass().getResourceAsStream("/02_casper_ingame2_4ch.mid"), "audio/midi");
      this.titlePlayer = Manager.createPlayer(this.game.getClass().getResourceAsStream("/04_casper_title_4ch.mid"), "audio/midi");
      this.bossPlayer = Manager.createPlayer(this.game.getClass().getResourceAsStream("/06_casper_bosstune_4ch.mid"), "audio/midi");
    }
    catch (Exception e) {
      this.soundAvailable = 0;
      System.out.println("couldnt load the samples - no sound available");
    }
  }

  public void pauseApp()
  {
    this.game.g();
  }

  public void destroyApp(boolean unconditional)
  {
    System.out.println("And relax...");
    this.timer.cancel();
    // Closing the tunes stops the one playing and frees the sound device; a tune that never loaded is null.
    Player[] players = { this.cutscenePlayer, this.ingame1Player, this.ingame2Player, this.titlePlayer, this.bossPlayer };
    for (int i = 0; i < players.length; i++)
    {
      if (players[i] != null) players[i].close();
    }
  }

  public void commandAction(Command command, Displayable displayable)
  {
    int type = command.getCommandType();
    if (type == Command.BACK)
    {
      System.out.println("Command.BACK - lastcommand = " + this.lastCommand);
      // Only these pairings act; for example BACK with lastCommand 2 does nothing.
      if (this.lastCommand == 1)
        this.game.aX = 1;
      if (this.lastCommand == 3) this.game.aX = 1;
    }
    if (type == Command.EXIT)
    {
      System.out.println("Command.EXIT - lastcommand = " + this.lastCommand);
      if (this.lastCommand == 2) this.game.I = 13;
      if (this.lastCommand == 3) this.game.I = 1;
    }
  }

  public void playSound(Player pl)
  {
    if (pl == null)
    {
      if (this.currentPlayer != null) stopPlayer(this.currentPlayer);
      this.currentPlayer = null;
      return;
    }
    // The null request is handled above, so stopping still works with sound off or game.co at 0.
    if ((this.soundAvailable == 0) || (this.game.co == 0)) return;
    try
    {
      if (this.currentPlayer != null)
      {
        this.currentPlayer.stop();
        // Deallocating only when the tune changes keeps a repeated tune realized. GameTask calls
        // playSound(null) first, so from there currentPlayer is null and the new tune is always
        // realized.
        if (this.currentPlayer != pl) this.currentPlayer.deallocate();
      }
      if (pl != null)
      {
        if (this.currentPlayer != pl) pl.realize();
        // A loop count of -1 repeats the tune until it is stopped.
        pl.setLoopCount(-1);
        pl.start();
      }
      this.currentPlayer = pl;
    }
    catch (Exception e)
    {
      System.out.println("sfx error " + e.toString());
    }
  }

  /**
   * A MediaException from stop or deallocate is swallowed, so callers continue regardless.
   */
  public static final void stopPlayer(Player pl)
  {
    try
    {
      pl.stop();
      pl.deallocate();
    } catch (MediaException e) {
    }
  }

  public void vibrate(int msec) {
    // Vibration is skipped whenever game.bc is 0.
    if (this.game.bc != 0) {
      try {
        this.display.vibrate(msec);
      }
      catch (Exception exception)
      {
      }
    }
  }

  public void updateCommands() {
    // Removal is skipped only on the first build, when no commands exist yet.
    if (this.lastCommand != -1)
    {
      this.game.removeCommand(this.okCommand);
      this.game.removeCommand(this.exitCommand);
    }
    // Blank labels are used unless game.bk is 1, 2 or 3.
    this.okCommand = new Command(" ", Command.BACK, 3);
    this.exitCommand = new Command(" ", Command.EXIT, 2);
    if (this.game.bk == 1)
      this.okCommand = new Command("Ok", Command.BACK, 2);
    if (this.game.bk == 2) {
      this.exitCommand = new Command(this.game.cc[84], Command.EXIT, 3);
    }
    if (this.game.bk == 3)
    {
      this.okCommand = new Command("Ok", Command.BACK, 2);
      this.exitCommand = new Command(this.game.cc[7], Command.EXIT, 3);
    }
    this.game.addCommand(this.okCommand);
    this.game.addCommand(this.exitCommand);
    System.out.println("commandwanted - " + this.game.bk);
  }

  static class GameTask extends TimerTask
  {
    private a canvas;
    private final Casper_K700i outer;

    public final void run()
    {
      if (this.canvas != null)
      {
        // lastCommand is updated after the rebuild so that updateCommands still sees the old value
        // and removes the previous commands.
        if (this.outer.game.bk != this.outer.lastCommand) {
          this.outer.updateCommands();
          this.outer.lastCommand = this.outer.game.bk;
        }

        // Tune requested by the game: -1 stops playback, 1..5 select a tune
        if (this.outer.game.a3 != 0) {
          if (this.outer.game.a3 == -1) this.outer.playSound(null);
          if (this.outer.game.a3 == 1) { this.outer.playSound(null); this.outer.playSound(this.outer.cutscenePlayer); }
          if (this.outer.game.a3 == 2) { this.outer.playSound(null); this.outer.playSound(this.outer.ingame1Player); }
          if (this.outer.game.a3 == 3) { this.outer.playSound(null); this.outer.playSound(this.outer.ingame2Player); }
          if (this.outer.game.a3 == 4) { this.outer.playSound(null); this.outer.playSound(this.outer.titlePlayer); }
          if (this.outer.game.a3 == 5) { this.outer.playSound(null); this.outer.playSound(this.outer.bossPlayer); }
          // Clearing the request makes each tune change happen once per request.
          this.outer.game.a3 = 0;
        }
        if (this.outer.game.N != 0) {
          // The duration is N times 128 ms, so N = 3 gives 384 ms. N is cleared even when a9 is 0.
          if (this.outer.game.a9 != 0) this.outer.vibrate(this.outer.game.N << 7);
          this.outer.game.N = 0;
        }
        if (this.outer.game.aO != null) {
          this.outer.alert = this.outer.game.aO;
          // An Alert shown this way returns to the previous screen when dismissed.
          this.outer.display.setCurrent(this.outer.alert);
          this.outer.alert.setTimeout(5000);
          this.outer.game.aO = null;
        }
        if (this.outer.game.ae != 0) {
          // destroyApp cancels the timer, but this run still finishes and repaints once more.
          this.outer.destroyApp(false);
          this.outer.notifyDestroyed();
        }

        this.canvas.repaint();
      }
    }

    public final void setCanvas(a canvas)
    {
      this.canvas = canvas;
    }

    public GameTask(Casper_K700i outer) {
      this.outer = outer;
      this.canvas = null;
    }
  }
}
