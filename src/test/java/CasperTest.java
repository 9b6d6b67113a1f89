/*
 * Tests start the MIDlet in a headless emulator, take its game canvas and send it keys and soft
 * commands. After each action they poll the shared fields of the MIDlet and the canvas until the
 * expected state appears. The emulated device is wrapped in a proxy in start, so vibrate calls are
 * logged while every call still reaches the real device.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Each test starts the MIDlet in MicroEmulator with no window and plays it through the phone's keys. */
public class CasperTest
{
  private Casper_K700i midlet;
  private a game;
  private MIDletAccess access;
  private DisplayAccess display;
  /**
   * Holds the first argument of each vibrate call, in call order.
   */
  private final List<Object> vibrations = new ArrayList<Object>();

  @Before
  public void start()
  {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] { "--appclassloader", "system", "Casper_K700i" });
    this.midlet = (Casper_K700i) MIDletBridge.getCurrentMIDlet();
    this.game = this.midlet.game;
    this.access = MIDletBridge.getMIDletAccess(this.midlet);
    this.display = this.access.getDisplayAccess();
    // The emulated phone does not buzz, so its vibrate calls are recorded.
    final Device device = DeviceFactory.getDevice();
    // Every Device method is forwarded to the device captured above. Only vibrate is also
    // recorded, so emulator behaviour is otherwise unchanged.
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
        (proxy, method, args) -> {
          if (method.getName().equals("vibrate")) this.vibrations.add(args[0]);
          return method.invoke(device, args);
        }));
  }

  private void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Polls up to 300 times at 10 ms, about three seconds. The condition is then asserted once
    // more, so a timeout fails the test.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }

  /** Waits for the screen, with the soft keys that it asks for in place and its tune request served. */
  private void waitForScreen(int screen, int softKeys) throws InterruptedException
  {
    waitFor(() -> this.game.I == screen && this.midlet.lastCommand == softKeys && this.game.a3 == 0);
  }

  private void soft(Command command)
  {
    this.display.commandAction(command, this.game);
  }

  private void assertTune(Player playing) throws InterruptedException
  {
    Player[] all = { this.midlet.cutscenePlayer, this.midlet.ingame1Player, this.midlet.ingame2Player,
        this.midlet.titlePlayer, this.midlet.bossPlayer };
    // A null argument means silence is expected, so the loop checks that no player is started and
    // that currentPlayer is null.
    if (playing != null) waitFor(() -> playing.getState() == Player.STARTED);
    for (Player p : all) if (p != playing) assertNotEquals(Player.STARTED, p.getState());
    assertSame(playing, this.midlet.currentPlayer);
  }

  private void toTitle() throws InterruptedException
  {
    // KEY_NUM0 leaves the start screen without hitting the title's music or vibration options on
    // keys 1 and 3.
    this.display.keyPressed(Canvas.KEY_NUM0);
    waitForScreen(1, 2);
  }

  private void titleToLevel1() throws InterruptedException
  {
    // FIRE is turned into a key code because the title screen tests the game action, not a raw
    // code.
    this.display.keyPressed(this.game.getKeyCode(Canvas.FIRE));
    waitForScreen(2, 1);
    soft(this.midlet.okCommand);
    waitForScreen(3, 3);
  }

  @Test
  public void startShowsTheTitleWithItsTune() throws Exception
  {
    assertSame(this.game, this.display.getCurrent());
    assertEquals(1, this.midlet.soundAvailable);
    toTitle();
    assertEquals("Exit", this.midlet.exitCommand.getLabel());
    assertTune(this.midlet.titlePlayer);
    Player title = this.midlet.titlePlayer;
    // Calling startApp a second time must keep the same title player rather than load a new one.
    this.access.startApp();
    assertSame(title, this.midlet.titlePlayer);
  }

  @Test
  public void theWayThroughEndsWithTheWonAlert() throws Exception
  {
    toTitle();
    this.display.keyPressed(this.game.getKeyCode(Canvas.FIRE));
    waitForScreen(2, 1);
    assertTune(this.midlet.cutscenePlayer);
    Player[] levels = { this.midlet.ingame1Player, this.midlet.ingame2Player, this.midlet.bossPlayer };
    // Each Ok advances one screen: with i at 0 it expects level 1 (3), and with i at 2 the boss
    // level (5), each with its own tune.
    for (int i = 0; i < 3; i++)
    {
      soft(this.midlet.okCommand);
      waitForScreen(3 + i, 3);
      assertTune(levels[i]);
    }
    soft(this.midlet.okCommand);
    waitFor(() -> this.display.getCurrent() instanceof Alert);
    assertSame(this.midlet.alert, this.display.getCurrent());
    assertTrue(this.midlet.alert.getString().contains("won"));
    waitForScreen(1, 2);
    assertTune(this.midlet.titlePlayer);
  }

  @Test
  public void softKeysGoBackAndEnd() throws Exception
  {
    toTitle();
    titleToLevel1();
    assertEquals("Menu", this.midlet.exitCommand.getLabel());
    soft(this.midlet.exitCommand);
    waitForScreen(1, 2);
    assertTune(this.midlet.titlePlayer);
    // On the title the Ok soft key has a blank label and sets no advance request, so aX stays 0.
    assertEquals(" ", this.midlet.okCommand.getLabel());
    soft(this.midlet.okCommand);
    assertEquals(0, this.game.aX);

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is captured so the exit message can be checked; the finally block restores
    // it.
    System.setOut(new PrintStream(printed, true));
    try
    {
      soft(this.midlet.exitCommand);
      waitFor(() -> MIDletBridge.getMIDletContext(this.midlet) == null);
    }
    finally
    {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("And relax..."));
  }

  @Test
  public void pauseStopsTheTuneUntilOk() throws Exception
  {
    toTitle();
    titleToLevel1();
    // Pausing shows screen 6 with soft keys 1 and no tune playing.
    this.access.pauseApp();
    waitForScreen(6, 1);
    assertTune(null);
    assertEquals("Ok", this.midlet.okCommand.getLabel());
    soft(this.midlet.okCommand);
    waitForScreen(3, 3);
    assertTune(this.midlet.ingame1Player);
  }

  @Test
  public void musicAndVibrationOptions() throws Exception
  {
    toTitle();
    // Both options are switched off before the level starts.
    this.display.keyPressed(Canvas.KEY_NUM1);
    this.display.keyPressed(Canvas.KEY_NUM3);
    waitFor(() -> this.midlet.currentPlayer == null);
    titleToLevel1();
    assertTune(null);
    soft(this.midlet.okCommand);
    // Paint sets N to 3 on leaving level 1; the test waits for it to return to 0 and then expects
    // no vibration while vibration is off.
    waitFor(() -> this.game.I == 4 && this.game.N == 0);
    assertTrue(this.vibrations.isEmpty());

    soft(this.midlet.exitCommand);
    waitForScreen(1, 2);
    this.display.keyPressed(Canvas.KEY_NUM1);
    this.display.keyPressed(Canvas.KEY_NUM3);
    assertTune(this.midlet.titlePlayer);
    titleToLevel1();
    soft(this.midlet.okCommand);
    waitFor(() -> this.game.N == 0 && this.vibrations.size() == 1);
    // With vibration back on, exactly one vibrate call with argument 384 is recorded.
    assertEquals(384, this.vibrations.get(0));
  }
}
