/*
 * Builds a small dialog that shows a padded, centered label, sizes itself to fit and sits in the
 * middle of the screen.
 */
package eltarel;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The About dialog opened from the tray icon's menu.
 */
public class AboutDialog extends JDialog {

    /**
     * When modal is true, showing the dialog blocks the caller until it closes; DISPOSE_ON_CLOSE
     * makes closing release it as well as hide it.
     */
    public AboutDialog(Frame parent, boolean modal) {
        super(parent, "About", modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JLabel label = new JLabel("Calendar", SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        getContentPane().add(label);
        pack();
        setLocationRelativeTo(null);
    }
}
