/*
 * Shows an undecorated, always-on-top Swing window over a background image that asks for a CPS
 * card PIN, shows messages, or waits for the user to confirm an action, and can pick a card reader
 * through the registered facade. getPin and waitUserAction show the window and then block the
 * calling thread until a button handler hides it: a helper thread waits on the static lock while
 * the window is visible, and the caller joins that thread. OK stores the typed PIN and sets
 * validated before hiding the window, while Cancel or closing clears both and disposes it.
 * registerFacade must be called before setReaders whenever readers are passed.
 */
package fr.solmedex.vitale.providers;

import fr.solmedex.vitale.DialogProvider;
import fr.solmedex.vitale.Errors;
import fr.solmedex.vitale.VitaleFacade;
import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.ReaderType;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class CpsPinProviderFrame extends javax.swing.JFrame implements DialogProvider {

	/**
	 * Result of the last dialog: the typed characters after OK, or null after Cancel or closing
	 * the window. getPin returns it as is.
	 */
	private char[] codePin;
	/**
	 * Static, so every instance of this frame waits and notifies on the same monitor. The button
	 * handlers hold it while hiding the window, so the waiting helper thread sees the change in
	 * visibility.
	 */
	private final static Object lock = new Object();
	private java.awt.PopupMenu popupMenu;
	private VitaleFacade facade;
	/**
	 * Result returned by waitUserAction. It is reset to false when that call starts, set to true
	 * by OK and set to false by Cancel.
	 */
	private boolean validated;

	public CpsPinProviderFrame() {
		this(false);
	}

	/**
	 * The background content pane is set before initComponents, so the generated layout is
	 * installed on the image label and the controls sit over it. Centering comes after
	 * initComponents because pack has just fixed the size that center divides.
	 */
	public CpsPinProviderFrame(boolean withTaskIcon) {
		this.setBackground();
		initComponents();
		center();
		this.setAlwaysOnTop(true);
		addIcons(withTaskIcon);
		cardReaderList.setVisible(false);
		cardReaderLabel.setVisible(false);
	}

	private void setBackground() {
		try {
			// If the image cannot be read, the IOException is ignored and the default content pane
			// stays.
			setContentPane(new JLabel(new ImageIcon(ImageIO.read(this.getClass().getClassLoader().getResource("images/background-cps.png")))));
		} catch (IOException ignored) {}
	}

	@Override
	public void registerFacade(VitaleFacade facade) {
		this.facade = facade;
	}

	@Override
	public Integer selectBeneficiaire(List<TAsnBeneficiaire> listeBenef) {
		return null;
	}

	@Override
	public void setReaders(List<CardReaderInfo> readers) {
		// The list is cleared first so that repeated calls don't pile up entries. The picker and
		// its label stay hidden in every branch, and the PIN row is shown only when at least one
		// reader exists.
		cardReaderList.removeAllItems();
		if (readers == null || readers.isEmpty()) {
			cardReaderList.setVisible(false);
			cardReaderLabel.setVisible(false);
		} else if (readers.size() == 1) {
			cardReaderList.setVisible(false);
			cardReaderLabel.setVisible(false);
			pinLabel.setVisible(true);
			pinPasswordField.setVisible(true);
			// A single reader is selected in the facade straight away, with no user choice.
			facade.selectReader(readers.get(0).getName());
		} else {
			cardReaderList.setVisible(false);
			cardReaderLabel.setVisible(false);
			pinLabel.setVisible(true);
			pinPasswordField.setVisible(true);
			// The default is the first reader holding a card that is not a CPS card. It is
			// selected in the facade and added first, so it becomes the combo's initial item. For
			// example, readers A (no card), B (CPS) and C (Vitale) give C first, then A and B. If
			// none matches, nothing is selected here and the list keeps its input order.
			Optional<CardReaderInfo> selectedReader = readers.stream().filter(CardReaderInfo::isCardPresent).filter(card -> card.getReaderType() != ReaderType.TYPE_CPS).findFirst().map(firstCard -> {
				facade.selectReader(firstCard.getName());
				cardReaderList.addItem(firstCard);
				return firstCard;
			});
			// Adds every other reader, skipping the default by name so that it appears only once.
			for (CardReaderInfo reader : readers) {
				if (selectedReader.isPresent() && selectedReader.get().getName().equals(reader.getName())) {
					continue;
				}
				cardReaderList.addItem(reader);
			}
			ItemListener[] listeners = cardReaderList.getListeners(ItemListener.class);
			// The selection listener is attached only while getListeners reports none, so calling
			// setReaders again does not register a second one. Each later selection change
			// forwards the chosen reader's name to the facade.
			if (listeners == null || listeners.length == 0) {
				cardReaderList.addItemListener(event -> {
					facade.selectReader(((CardReaderInfo) event.getItem()).getName());
				});
			}
		}
	}

	@Override
	public char[] getPin(String message) {

		// The window is shown before the wait thread starts, because the thread's loop ends as
		// soon as isVisible is false.
		setVisible(true);
		errorLabel.setText(message);
		// The field is emptied so that a previous PIN isn't submitted again.
		pinPasswordField.setText("");
		pinLabel.setVisible(true);
		pinPasswordField.setVisible(true);

		// The helper thread waits on lock until a handler hides the window. The loop re-checks
		// visibility after each wake-up, so only a wake-up that follows hiding ends it.
		// Interruptions are printed and the wait resumes.
		Thread t = new Thread() {

			@Override
			public void run() {
				synchronized (lock) {
					while (isVisible()) {
						try {
							lock.wait();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
			}

		};

		t.start();
		// Closing the window counts as Cancel, so getPin then returns null.
		addWindowListener(new java.awt.event.WindowAdapter() {

			@Override
			public void windowClosing(java.awt.event.WindowEvent windowEvent) {
				cancelActionPerformed(null);
			}

		});
		try {
			// Blocks the caller until the helper thread ends, which happens after OK with a
			// non-empty PIN or after Cancel. The result is then read from codePin.
			t.join();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		return codePin;
	}

	@Override
	public boolean waitUserAction(String message, CardType cardType) {
		// Uses the same blocking scheme as getPin, but with the PIN row hidden, so OK is accepted
		// without a PIN and only the validated flag matters.
		setVisible(true);
		cardReaderList.setVisible(false);
		cardReaderLabel.setVisible(false);
		pinLabel.setVisible(false);
		pinPasswordField.setVisible(false);
		pinPasswordField.setText("");
		errorLabel.setText(message);
		// Reset so that a stale true from an earlier dialog isn't returned.
		validated = false;

		Thread t = new Thread() {

			@Override
			public void run() {
				synchronized (lock) {
					while (isVisible()) {
						try {
							lock.wait();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
			}

		};

		t.start();
		addWindowListener(new java.awt.event.WindowAdapter() {

			@Override
			public void windowClosing(java.awt.event.WindowEvent windowEvent) {
				cancelActionPerformed(null);
			}

		});
		try {
			t.join();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		// true after OK, false after Cancel or closing the window.
		return validated;
	}

	@Override
	public void showError(String message, CardType cardType) {
		// Shows the message without blocking and without touching the result fields. The window
		// stays visible until a later call or a button hides it.
		setVisible(true);
		cardReaderList.setVisible(false);
		cardReaderLabel.setVisible(false);
		pinLabel.setVisible(false);
		pinPasswordField.setVisible(false);
		errorLabel.setText(message);
	}

	/**
	 * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of this method is always regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		cardReaderLabel = new javax.swing.JLabel();
		pinPasswordField = new javax.swing.JPasswordField();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		errorLabel = new javax.swing.JLabel();
		pinLabel = new javax.swing.JLabel();
		cardReaderList = new javax.swing.JComboBox<>();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("CPS");
		setAlwaysOnTop(true);
		setMaximumSize(new java.awt.Dimension(514, 337));
		// There is no title bar, so the two buttons are the on-screen way to end a dialog.
		setUndecorated(true);
		setPreferredSize(new java.awt.Dimension(514, 337));
		setResizable(false);

		cardReaderLabel.setFont(new java.awt.Font("Dialog", 0, 14)); // NOI18N
		cardReaderLabel.setText("Lecteur de carte");

		pinPasswordField.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
		pinPasswordField.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		pinPasswordField.setFocusCycleRoot(true);
		// Pressing Enter in the PIN field acts like OK.
		pinPasswordField.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pinPasswordFieldActionPerformed(evt);
			}
		});

		okButton.setText("Valider");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okActionPerformed(evt);
			}
		});

		cancelButton.setText("Annuler");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelActionPerformed(evt);
			}
		});

		// Used for every message passed in, prompts and errors alike.
		errorLabel.setForeground(new java.awt.Color(255, 51, 0));
		errorLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		errorLabel.setEnabled(false);

		pinLabel.setFont(new java.awt.Font("Dialog", 0, 14)); // NOI18N
		pinLabel.setText("Code Pin");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap(54, Short.MAX_VALUE)
		    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(cancelButton).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		            .addComponent(okButton).addGap(12, 12, 12))
		        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
		            layout.createSequentialGroup()
		                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
		                    .addGroup(layout.createSequentialGroup()
		                        .addComponent(cardReaderLabel).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		                        .addComponent(cardReaderList, javax.swing.GroupLayout.PREFERRED_SIZE, 290, javax.swing.GroupLayout.PREFERRED_SIZE))
		                    .addGroup(layout.createSequentialGroup()
		                        .addComponent(pinLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 317, javax.swing.GroupLayout.PREFERRED_SIZE)
		                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(pinPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, 72,
		                            javax.swing.GroupLayout.PREFERRED_SIZE))
		                    .addComponent(errorLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE))
		                .addGap(75, 75, 75)))));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
		        layout.createSequentialGroup().addContainerGap(165, Short.MAX_VALUE)
		            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(cardReaderList, javax.swing.GroupLayout.PREFERRED_SIZE,
		                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(cardReaderLabel))
		            .addGap(14, 14, 14)
		            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(pinLabel).addComponent(pinPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, 25,
		                javax.swing.GroupLayout.PREFERRED_SIZE))
		            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(errorLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 53, javax.swing.GroupLayout.PREFERRED_SIZE)
		            .addGap(18, 18, 18)
		            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(okButton).addComponent(cancelButton)).addContainerGap()));

		getAccessibleContext().setAccessibleName("CPS ");
		getAccessibleContext().setAccessibleDescription("Acme CPS frame");

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void cancelActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_cancelActionPerformed
		// Clears both results so the blocked caller sees null or false, then disposes the window.
		// A later call makes it visible again.
		codePin = null;
		validated = false;
		notifyAndDispose();
	}// GEN-LAST:event_cancelActionPerformed

	private void okActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_okActionPerformed
		// validated is set before the empty check, but in that case the window stays open and the
		// caller stays blocked until a non-empty PIN is entered or Cancel is pressed.
		codePin = pinPasswordField.getPassword();
		validated = true;
		// The empty check applies only while the PIN row is visible, so during waitUserAction OK
		// passes with nothing typed. In getPin, an empty field shows Errors.NO_PIN_ERROR and the
		// dialog keeps waiting.
		if (pinPasswordField.isVisible() && codePin.length == 0) {
			errorLabel.setText(Errors.NO_PIN_ERROR.getMessage());
			return;
		}
		errorLabel.setText("");
		// Hides the window without disposing it, which ends the helper thread's wait.
		notifyLock();
	}// GEN-LAST:event_okActionPerformed

	private void pinPasswordFieldActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_pinPasswordFieldActionPerformed
		okActionPerformed(evt);
	}// GEN-LAST:event_pinPasswordFieldActionPerformed

	private void notifyAndDispose() {
		// Hiding the window inside the lock, before notify, makes sure the woken thread finds
		// isVisible false and leaves its loop.
		synchronized (lock) {
			setVisible(false);
			dispose();
			// notifyAll wakes every waiter on the shared lock; each one checks its own window.
			lock.notifyAll();
		}
	}

	private void notifyLock() {
		synchronized (lock) {
			setVisible(false);
			lock.notifyAll();
		}
	}

	private final void center() {
		java.awt.Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the packed frame. With a 1920x1080 screen and a 514x337 frame, x = 960 - 257 =
		// 703 and y = 540 - 168 = 372, using integer division.
		setLocation(dim.width / 2 - getSize().width / 2, dim.height / 2 - getSize().height / 2);
	}

	private final void addIcons(boolean withTrayIcon) {
		ImageIcon imageIcon;
		Image image;
		try {
			// The same image serves as the window icon and, when requested, as the tray icon. Read
			// failures are ignored and leave the defaults in place.
			InputStream in = this.getClass().getClassLoader().getResourceAsStream("images/16X16.png");
			byte[] content = in.readAllBytes();
			in.close();
			imageIcon = new ImageIcon(content, "ACME CPS");
			image = imageIcon.getImage();
			setIconImage(image);
			if (withTrayIcon) {
				addTrayIcon(image);
			}
		} catch (IOException ignored) {}
	}

	private void addTrayIcon(final Image image) {
		// Affichage en mode SysTray
		try {
			// The tray menu offers Quitter, which removes the icon and ends the JVM. A shutdown
			// hook also removes the icon on any other exit. If adding to the tray throws
			// AWTException, the frame works without it.
			final TrayIcon trayIcon = new TrayIcon(image);
			trayIcon.setImageAutoSize(true);
			popupMenu = new java.awt.PopupMenu();
			MenuItem exitItem = new MenuItem("Quitter");
			exitItem.addActionListener(evt -> {
				SystemTray.getSystemTray().remove(trayIcon);
				System.exit(0);
			});
			popupMenu.add(exitItem);
			trayIcon.setPopupMenu(popupMenu);
			SystemTray.getSystemTray().add(trayIcon);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				SystemTray.getSystemTray().remove(trayIcon);
			}));
		} catch (AWTException ignored) {}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton cancelButton;
	private javax.swing.JLabel cardReaderLabel;
	/**
	 * Holds CardReaderInfo items, and the item listener casts selections back to that type.
	 */
	private javax.swing.JComboBox<CardReaderInfo> cardReaderList;
	private javax.swing.JLabel errorLabel;
	private javax.swing.JButton okButton;
	private javax.swing.JLabel pinLabel;
	private javax.swing.JPasswordField pinPasswordField;
	// End of variables declaration//GEN-END:variables
}
