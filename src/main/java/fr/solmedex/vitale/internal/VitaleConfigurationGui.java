/*
 * Shows a fixed-size undecorated frame over a background image, either to pick a file path with a
 * file chooser or to ask the user to confirm going on despite an error. selectPath and confirmExit
 * show the frame, start a helper thread that waits on the class-wide lock while the frame stays
 * visible, and join it. The caller therefore blocks until OK, Annuler or a window close hides the
 * frame and notifies the lock. The answer comes back in path: OK stores the field text, while
 * cancel or closing sets null. Callers must not run on the event dispatch thread, because blocking
 * it would stop the handlers that end the wait.
 */
package fr.solmedex.vitale.internal;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;

public class VitaleConfigurationGui extends JFrame {

    /**
     * Shared by every instance, so notifyAll from one frame wakes the waiters of all frames; each
     * waiter re-checks its own frame's visibility and waits again if that frame is still shown.
     */
    private static Object lock = new Object();
    private PopupMenu popupMenu;
    /**
     * Result of the last dialog: OK sets it to the field text, cancel or closing sets it to null,
     * and selectPath and confirmExit read it once the wait ends.
     */
    private String path;

    private JFileChooser fileChooser;
    private JButton cancelButton;
    private JLabel confirmLabel;
    private JLabel errorLabel;
    private JButton okButton;
    private JButton pathButton;
    private JTextField pathField;
    private JLabel pathLabel;

    /**
     * Creates new form
     */
    public VitaleConfigurationGui() {
        this(false);
    }

    /**
     * Creates new form
     */
    public VitaleConfigurationGui(boolean withTaskIcon) {
        super();
        // The background must become the content pane before initComponents, because the layout
        // built there is installed on whatever getContentPane returns at that moment.
        setBackground();
        initComponents();
        // Centering comes after initComponents because pack gives the frame its size there; before
        // that the size is zero and the corner would land on the screen centre.
        center();
        // Overrides the always-on-top flag set in initComponents; the later call wins.
        setAlwaysOnTop(false);
        addIcons(withTaskIcon);
        // Created last; only the path button handler uses it, and selectPath sets its filter, both
        // after construction.
        fileChooser = new JFileChooser();
    }

    private void setBackground() {
        try {
            // On IOException the default content pane is kept; a missing resource gives a null
            // URL, which ImageIO.read rejects with an unchecked exception rather than
            // IOException.
            setContentPane(new JLabel(new ImageIcon(ImageIO.read(getClass().getClassLoader().getResource("images/background-vitale.png")))));
        } catch (IOException e) {
            //Do nothing
        }

    }

    /**
     * @param message
     * @param erreur
     * @return boolean
     * @description permet de savoir si l'utilisateur souhaite ou non quitter le
     * programme
     */
    public boolean confirmExit(String message, String erreur) {
        // Confirmation mode: the path row is hidden, and the message and error text take its
        // place.
        setVisible(true);
        pathField.setVisible(false);
        pathButton.setVisible(false);
        pathLabel.setVisible(false);
        confirmLabel.setVisible(true);
        setLabelText(confirmLabel, message);
        setLabelText(errorLabel, erreur);
        // OK copies this text into path, so a confirmation ends with a non-null path and returns
        // true, while cancel or closing leaves null and returns false.
        pathField.setText("vide");
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The loop covers spurious wakeups and notifications meant for other frames
                    // sharing the static lock.
                    while (VitaleConfigurationGui.this.isVisible()) {
                        try {
                            // wait releases the lock, so notifyLock or notifyAndDispose can take
                            // it to hide the frame and wake this thread.
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        t.start();
        //la fermeture de la fenetre vaut annulation
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                cancelActionPerformed(null);
            }
        });
        try {
            // Blocks the caller until the waiting thread sees the frame hidden; an interrupt only
            // prints the trace and returns whatever path holds at that point.
            t.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return path != null;
    }

    /**
     * point d'entree pour le choix d'un chemin de fichier
     *
     * @param label
     * @param message
     * @param extension
     * @return String
     */
    public String selectPath(String label, String message, String extension) {
        // Path mode: the label serves both as the row caption and as the file filter description,
        // and the message goes into the error label.
        setVisible(true);
        pathField.setVisible(true);
        pathButton.setVisible(true);
        pathLabel.setVisible(true);
        confirmLabel.setVisible(false);
        pathLabel.setText(label);
        pathField.setText("");
        setLabelText(errorLabel, message);
        FileNameExtensionFilter filter
                = new FileNameExtensionFilter(label, extension.replace(".", ""));
        fileChooser.setFileFilter(filter);
        // Cleared before waiting so that a value from an earlier dialog is never returned; OK then
        // stores the field text, which is empty if nothing was typed or chosen.
        path = null;
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    while (VitaleConfigurationGui.this.isVisible()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        t.start();
        //la fermeture de la fenetre vaut annulation
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                cancelActionPerformed(null);
            }
        });
        try {
            t.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return path;
    }

    private void initComponents() {

        okButton = new JButton();
        cancelButton = new JButton();
        errorLabel = new JLabel();
        pathLabel = new JLabel();
        pathField = new JTextField();
        confirmLabel = new JLabel();
        pathButton = new JButton();

        // Closing the window through the platform disposes it; the windowClosing listener runs
        // cancel first.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("CPS");
        setAlwaysOnTop(true);
        // Preferred and maximum size are equal and resizing is off, so the frame stays at 514 by
        // 337.
        setMaximumSize(new Dimension(514, 337));
        setUndecorated(true);
        setPreferredSize(new Dimension(514, 337));
        setResizable(false);

        okButton.setText("Valider");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                okActionPerformed(evt);
            }
        });

        cancelButton.setText("Annuler");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });
        errorLabel.setForeground(new Color(255, 51, 0));
        errorLabel.setHorizontalAlignment(SwingConstants.CENTER);


        pathLabel.setFont(new Font("Dialog", 0, 14));
        pathLabel.setForeground(new Color(51, 51, 51));
        pathLabel.setText("Path");

        pathField.setActionCommand("openFileChooser");

        confirmLabel.setText("Si vous validez cet écran sans corriger le problème ci-dessous, le programme s'arrêtera");

        pathButton.setText("...");
        pathButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                pathButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the button row ends 12 px from the right edge and the path row and labels
        // end 42 px from it; the two labels are 433 px wide, so long HTML text wraps inside them.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap(39, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING,
                                        layout.createSequentialGroup()
                                                .addComponent(cancelButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(okButton)

                                                .addGap(12, 12, 12)
                                )

                        .addGroup(GroupLayout.Alignment.TRAILING,
                                layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)

                                                .addGroup(layout.createSequentialGroup()
                                                     .addComponent(pathLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                     .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)

                                                            .addComponent(pathField, GroupLayout.PREFERRED_SIZE, 322, GroupLayout.PREFERRED_SIZE)
                                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                            .addComponent(pathButton, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                                                    .addGap(11, 11, 11)
                                                    )
                                                .addComponent(confirmLabel, GroupLayout.PREFERRED_SIZE, 433, GroupLayout.PREFERRED_SIZE)

                                                .addComponent(errorLabel, GroupLayout.PREFERRED_SIZE, 433, GroupLayout.PREFERRED_SIZE))
                                        .addGap(42, 42, 42))))
        );
        // Vertically, a top gap of at least 162 grows to push everything down: path row,
        // confirmation label (34 px), error label (46 px), a 26 px gap, then the buttons on one
        // baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(162, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)

                                        .addComponent(pathButton, GroupLayout.Alignment.TRAILING)
                                        .addComponent(pathField, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)

                                        .addComponent(pathLabel, GroupLayout.Alignment.TRAILING)
                                )
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(confirmLabel, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)

                                .addComponent(errorLabel, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                .addGap(26, 26, 26)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(okButton)
                                        .addComponent(cancelButton))
                                .addContainerGap())
        );

        getAccessibleContext().setAccessibleName("CPS ");
        getAccessibleContext().setAccessibleDescription("Devcoop CPS frame");

        pack();
    }

    /**
     * Cancel and window close both end here: path becomes null and the frame is disposed, not just
     * hidden.
     */
    private void cancelActionPerformed(ActionEvent evt) {
        path = null;
        notifyAndDispose();
    }

    /**
     * Clears the error text, takes the field text as the result and hides the frame without
     * disposing it.
     */
    private void okActionPerformed(ActionEvent evt) {
        errorLabel.setText("");

        path = pathField.getText();

        notifyLock();
    }

    private void pathButtonActionPerformed(ActionEvent evt) {
        // The modal chooser blocks this handler until it closes; only an approved choice replaces
        // the field text, so cancelling the chooser keeps the previous text.
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            pathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * The frame is hidden under the lock before notifyAll, so a woken waiter finds it invisible
     * and leaves its loop instead of waiting again.
     */
    private void notifyAndDispose() {
        synchronized (lock) {
            setVisible(false);
            dispose();
            lock.notifyAll();
        }
    }

    /**
     * Same handshake as notifyAndDispose, but the frame stays alive for a later selectPath or
     * confirmExit call.
     */
    private void notifyLock() {
        synchronized (lock) {
            setVisible(false);
            lock.notifyAll();
        }
    }

    /**
     * centre le composant courant
     */
    private final void center() {
        // Example: on a 1920 by 1080 screen, the 514 by 337 frame goes to x = 960 - 257 = 703 and
        // y = 540 - 168 = 372, with integer division dropping the half pixel.
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(dim.width / 2 - this.getSize().width / 2, dim.height / 2 - this.getSize().height / 2);
    }

    /**
     * ajoute les icones (trayIcon & iconImage)
     *
     *
     * @param withTrayIcon
     */
    private final void addIcons(boolean withTrayIcon) {
        try {
            InputStream in = getClass().getClassLoader().getResourceAsStream("images/16X16.png");
            // The whole resource is read; a null stream throws NullPointerException, which is not
            // caught.
            byte[] content = in.readAllBytes();
            in.close();
            // The same image becomes the window icon and, when requested, the tray icon.
            ImageIcon imageIcon = new ImageIcon(content, "Configuration vitale");
            Image image = imageIcon.getImage();
            setIconImage(image);
            if (withTrayIcon) {
                addTrayIcon(image);
            }

        } catch (IOException e) {
            // IGNORE
        }
    }

    private void addTrayIcon(final Image image) {
        // If the tray refuses the icon, the AWTException is swallowed and the program runs without
        // one.
        try {
            TrayIcon trayIcon = new TrayIcon(image);
            trayIcon.setImageAutoSize(true);
            popupMenu = new PopupMenu();
            MenuItem exitItem = new MenuItem("Quitter");
            // Quitter removes the icon and ends the whole JVM, not just this frame.
            exitItem.addActionListener(evt -> {
                SystemTray.getSystemTray().remove(trayIcon);
                System.exit(0);
            }
            );
            popupMenu.add(exitItem);
            trayIcon.setPopupMenu(popupMenu);

            SystemTray tray = SystemTray.getSystemTray();
            tray.add(trayIcon);
            // The shutdown hook removes the icon when the JVM stops by other means.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> SystemTray.getSystemTray().remove(trayIcon)));
        } catch (AWTException e1) {

        }
    }

    /**
     * Non-empty text is wrapped in HTML so the fixed-width label wraps and justifies long
     * messages; null or empty text blanks the label.
     */
    private void setLabelText(JLabel jLabel, String label) {
        if (StringUtils.isNotEmpty(label)) {
            jLabel.setText(String.format("<html><body style=\"text-align: justify;  text-justify: inter-word;\">%s</body></html>", label));
        } else {
            jLabel.setText("");
        }
    }

}
