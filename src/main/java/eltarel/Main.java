/*
 * Shows a system tray icon whose image is the current day of the month as two digits on a white
 * square under a red top band, and redraws it when the day changes. main builds a MainFrame,
 * paints the first image with drawIcon, and attaches a popup with Exit and About items plus a
 * left-click handler. The click handler shows the frame if it is hidden, restores it if it is
 * minimized, and hides it if it is shown normally. A timer action checks the day once a second,
 * repaints the same BufferedImage when it differs and hands it back to the TrayIcon. Any exception
 * during setup is printed, and no icon is added if one occurs before tray.add.
 */
package eltarel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Timer;

public class Main {
    
    /**
     * Overwrites the whole image, so repeated calls on the same buffer leave no trace of the
     * previous day. Days below 10 get a leading zero so the label is always two characters, e.g. 7
     * becomes "07".
     */
    public static void drawIcon(BufferedImage bi, Integer day_of_month) {
        String leading_zero = "";
        if (day_of_month < 10) {
            leading_zero = "0";
        }
        
        Dimension size = new Dimension();
        size.setSize(bi.getWidth(), bi.getHeight());
        
        Graphics g = bi.getGraphics();
        
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size.width, size.height);
        
        // Three one-pixel lines at rows 0, 1 and 2 form a red band across the top edge.
        g.setColor(Color.RED);
        g.drawLine(0, 0, size.width, 0);
        g.drawLine(0, 1, size.width, 1);
        g.drawLine(0, 2, size.width, 2);
        
        g.setColor(Color.BLACK);

            // Keeps the current font size and only switches the style to bold.
            g.setFont(g.getFont().deriveFont(Font.BOLD, g.getFont().getSize()));
            paintDoM(g, leading_zero+day_of_month.toString());
    }
    
    /**
     * Draws each character separately, advancing x by that character's own width from a start of x
     * = 1. The baseline sits at the font height minus 2, so with a height of 15 every character is
     * drawn at y = 13.
     */
    public static void paintDoM(Graphics g, String s) {
        FontMetrics fm = g.getFontMetrics(g.getFont());
        
        int iX = 1;
        int iY = -2;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            int h = fm.getHeight();
            int w = fm.charWidth(c);

            g.drawString(String.valueOf(c), iX, iY+h);

            iX += w;
        }
    }
    
    public static void main(String[] args) {
        final MainFrame frame = new MainFrame();
        try {
            ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.out.println("ActionDisplayed");
                }
            };
            
            MouseListener mouseListener = new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Only the left button toggles the frame; other buttons are ignored here.
                    if (e.getButton() != MouseEvent.BUTTON1) {
                        return;
                    }
                    
                    // Centres the frame on screen on every left click, before deciding what to do.
                    frame.setLocationRelativeTo(null);
                    if (frame.isVisible() == false) {
                        frame.setCalendarToday();
                        frame.setVisible(true);
                        frame.setState(Frame.NORMAL);
                        frame.toFront();
                        System.out.println("Displayed");
                    } else {
                        // A frame that is visible but minimized is reset to today and restored
                        // instead of being hidden.
                        if (frame.getState() != Frame.NORMAL) {
                            frame.setCalendarToday();
                            frame.setState(Frame.NORMAL);
                            System.out.println("Deiconify");
                        } else {
                            frame.setVisible(false);
                            System.out.println("Hide");
                        }
                    }
                }
            };
            ActionListener exitListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.out.println("Exiting...");
                    System.exit(0);
                }
            };

            ActionListener aboutListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    AboutDialog dialog = new AboutDialog(null, true);
                    dialog.setVisible(true);
                }
            };
            // getSystemTray throws if the platform has no tray, which the catch below prints.
            final SystemTray tray = SystemTray.getSystemTray();
            Dimension size = tray.getTrayIconSize();
            
            Integer day_of_month = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            // Sized to the tray's reported icon size, so drawIcon fills exactly one icon.
            final BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);

            drawIcon(bi, day_of_month);

            PopupMenu popup = new PopupMenu();

            MenuItem exitItem = new MenuItem("Exit");
            exitItem.addActionListener(exitListener);
            
            MenuItem aboutItem = new MenuItem("About");
            aboutItem.addActionListener(aboutListener);

            popup.add(exitItem);
            popup.add(aboutItem);

            final TrayIcon trayIcon = new TrayIcon(bi, "Calendar", popup);
            trayIcon.addMouseListener(mouseListener);
            trayIcon.addActionListener(listener);
            
            tray.add(trayIcon);

            // Redraws the tray icon once the day of month changes
            Action updateImageAction = new AbstractAction() {
                // Starts at -1, which no day equals, so the first tick always repaints.
                Integer last_day_of_month = -1;
                @Override
                public void actionPerformed(ActionEvent e) {
                    Integer day_of_month = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    if (last_day_of_month != day_of_month) {
                        last_day_of_month = day_of_month;
                        // Repaints the buffer shared with the startup image, then passes it to
                        // setImage so the tray shows the new day.
                        drawIcon(bi, day_of_month);
                        trayIcon.setImage(bi);
                    }
                }
            };
            
            // Fires every 1000 ms, so the icon can lag a change of day by up to about a second.
            Timer timer = new Timer(1000, updateImageAction);
            timer.start();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
