package eltarel;

import java.util.Date;

import javax.swing.JFrame;

import com.toedter.calendar.JCalendar;

/**
 * The window with the month calendar; the tray icon's left click shows, restores or hides it.
 */
public class MainFrame extends JFrame {

    private final JCalendar calendar = new JCalendar();

    public MainFrame() {
        super("Calendar");
        getContentPane().add(calendar);
        pack();
    }

    public void setCalendarToday() {
        calendar.setDate(new Date());
    }
}
