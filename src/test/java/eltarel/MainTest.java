/*
 * Starts the program once through Main.main, then keeps its first tray icon and its MainFrame in
 * static fields that every test shares. The tests drive the program by calling the tray menu's
 * action listeners and the icon's mouse listeners directly rather than sending real input. Icon
 * checks read pixels from the tray image. The Exit test runs this class's own main in a child JVM,
 * so that program's exit leaves the test run alive.
 */
package eltarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.toedter.calendar.JCalendar;

/** Runs under the display and system tray that the README's test command gives. */
public class MainTest {

    /**
     * Stored as a packed ARGB int so it compares directly with BufferedImage.getRGB results.
     */
    private static final int RED = Color.RED.getRGB();
    private static TrayIcon trayIcon;
    private static MainFrame frame;

    @BeforeClass
    public static void startProgram() {
        Main.main(new String[0]);
        // Index 0 relies on Main.main having added its icon before returning; an empty array
        // throws here and fails the whole class.
        trayIcon = SystemTray.getSystemTray().getTrayIcons()[0];
        // Blanked before the Timer's first tick, which must draw the icon again.
        BufferedImage image = (BufferedImage) trayIcon.getImage();
        Graphics g = image.getGraphics();
        g.setColor(Color.BLACK);
        // testTimerRedrawsTheIcon reads the image through getImage and waits for the red band to
        // come back.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // If no MainFrame exists, frame stays null and every click and calendar check fails; if
        // there are several, the last one wins.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame) {
                frame = (MainFrame) f;
            }
        }
    }

    /** The Exit job, started as its own program by testExitEndsTheProgram. */
    public static void main(String[] args) {
        Main.main(args);
        fire(SystemTray.getSystemTray().getTrayIcons()[0], "Exit");
    }

    /**
     * Runs every listener of each item whose label matches exactly, on the calling thread; when no
     * label matches, nothing happens.
     */
    private static void fire(TrayIcon icon, String label) {
        PopupMenu popup = icon.getPopupMenu();
        for (int i = 0; i < popup.getItemCount(); i++) {
            MenuItem item = popup.getItem(i);
            if (item.getLabel().equals(label)) {
                for (ActionListener l : item.getActionListeners()) {
                    l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                }
            }
        }
    }

    private static void onEdt(Runnable r) throws Exception {
        // Blocks until r has finished on the event thread, so the assertions that follow see its
        // effects.
        SwingUtilities.invokeAndWait(r);
    }

    private static void click(int button) throws Exception {
        // A single click whose source is the frame, not a popup trigger, carrying the given
        // button.
        MouseEvent e = new MouseEvent(frame, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, button);
        onEdt(() -> {
            for (MouseListener l : trayIcon.getMouseListeners()) {
                l.mouseClicked(e);
            }
        });
    }

    private static JCalendar calendar() {
        // Depends on the JCalendar being the content pane's first child, as MainFrame adds it.
        return (JCalendar) frame.getContentPane().getComponent(0);
    }

    private static void setCalendarToPast() throws Exception {
        // Date(0) is the epoch, safely in the past, so a later today check proves that the click
        // reset the date.
        onEdt(() -> calendar().setDate(new Date(0)));
    }

    private static void assertCalendarToday() {
        assertEquals(LocalDate.now(), calendar().getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * Rows 0 to 2 must be RED across the full width; the first other pixel returns false.
     */
    private static boolean hasRedBand(BufferedImage bi) {
        for (int y = 0; y <= 2; y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                if (bi.getRGB(x, y) != RED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * from_x is inclusive and to_x exclusive, and the scan covers every row below the band.
     */
    private static boolean hasBlack(BufferedImage bi, int from_x, int to_x) {
        for (int y = 3; y < bi.getHeight(); y++) {
            for (int x = from_x; x < to_x; x++) {
                if (bi.getRGB(x, y) == Color.BLACK.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void testIconIsZeroPaddedDayUnderRedBand() {
        BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Day 7 should be drawn as "07": the zero lands in x 0 to 7 and the 7 in x 12 to 15.
        Main.drawIcon(bi, 7);
        assertTrue(hasRedBand(bi));
        assertEquals(Color.WHITE.getRGB(), bi.getRGB(0, 3));
        assertTrue("leading zero", hasBlack(bi, 0, 8));
        assertTrue("digit", hasBlack(bi, 12, 16));
    }

    @Test
    public void testLeftClickShowsRestoresAndHidesTheCalendar() throws Exception {
        setCalendarToPast();
        click(MouseEvent.BUTTON1);
        assertTrue(frame.isVisible());
        assertCalendarToday();

        // A right click must not toggle the window.
        click(MouseEvent.BUTTON3);
        assertTrue(frame.isVisible());

        setCalendarToPast();
        // An iconified frame must be restored to NORMAL by a left click rather than hidden.
        onEdt(() -> frame.setState(Frame.ICONIFIED));
        click(MouseEvent.BUTTON1);
        assertTrue(frame.isVisible());
        assertEquals(Frame.NORMAL, frame.getState());
        assertCalendarToday();

        click(MouseEvent.BUTTON1);
        assertFalse(frame.isVisible());
    }

    @Test
    public void testAboutShowsModalDialogUntilClosed() throws Exception {
        // Fired on its own thread because the modal dialog blocks that thread until it closes.
        Thread about = new Thread(() -> fire(trayIcon, "About"));
        about.start();
        AboutDialog dialog = null;
        // Polls up to 100 times at 50 ms, about 5 seconds, for a showing AboutDialog.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof AboutDialog && w.isShowing()) {
                    dialog = (AboutDialog) w;
                }
            }
        }
        assertNotNull(dialog);
        final AboutDialog shown = dialog;
        // The closing event triggers DISPOSE_ON_CLOSE, which lets the blocked fire call return.
        onEdt(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
        about.join(5000);
        assertFalse(about.isAlive());
    }

    @Test
    public void testTimerRedrawsTheIcon() throws Exception {
        BufferedImage image = (BufferedImage) trayIcon.getImage();
        // Waits up to 50 × 100 ms, or 5 seconds, for the Timer to redraw the band.
        for (int i = 0; i < 50 && !hasRedBand(image); i++) {
            Thread.sleep(100);
        }
        assertTrue(hasRedBand(image));
    }

    @Test
    public void testExitEndsTheProgram() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Uses the same JVM binary and class path, merging stderr into stdout so that "Exiting..."
        // is found in either.
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), MainTest.class.getName())
                .redirectErrorStream(true).start();
        // waitFor returns false if the child is still running after 30 seconds.
        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        String output = new String(child.getInputStream().readAllBytes());
        assertTrue(output, output.contains("Exiting..."));
        assertEquals(0, child.exitValue());
    }
}
