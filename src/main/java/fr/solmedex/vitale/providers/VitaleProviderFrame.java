/*
 * Undecorated, always-on-top Swing window that a VitaleFacade drives through the DialogProvider
 * callbacks to show messages, pick a card reader or a beneficiary, and confirm or cancel. The
 * blocking calls waitUserAction and selectBeneficiaire show the frame, then start a thread that
 * waits on the shared static lock while the frame stays visible, and join it. The OK and cancel
 * handlers hide the frame and call notifyAll on that lock, which ends the wait. Results come back
 * through the validated and indexSelected fields, which each blocking call resets before showing
 * the frame. registerFacade must run before setReaders receives one or more readers.
 */
package fr.solmedex.vitale.providers;

import fr.solmedex.vitale.DialogProvider;
import fr.solmedex.vitale.VitaleFacade;
import fr.solmedex.vitale.model.CardReaderInfo;
import fr.solmedex.vitale.model.CardType;
import fr.solmedex.vitale.model.ReaderType;
import fr.solmedex.vitale.model.data.TAsnBeneficiaire;
import fr.solmedex.vitale.utils.VitaleUtils;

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
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Vitale provider interface desktop application
 */
public class VitaleProviderFrame extends JFrame implements DialogProvider {

	/**
	 * Static monitor shared by every instance: waiter threads block on it while the frame is
	 * visible, and notifyLock and notifyAndDispose notify it after hiding the frame.
	 */
	private static Object lock = new Object();

	/**
	 * Assigned only by addTrayIcon, so it stays null when the frame is built without a tray icon.
	 */
	private PopupMenu popupMenu;

	/**
	 * Set by registerFacade; setReaders calls selectReader on it, so it must be registered before
	 * readers are passed in.
	 */
	private VitaleFacade facade;

    /**
     * Outcome of the last blocking call: true only after OK is accepted, false after cancel or
     * window close, and reset to false at the start of each call.
     */
    private boolean validated;

    /**
     * Combo index chosen in selectBeneficiaire, written by the combo's item listener; null after
     * cancel or when nothing was picked.
     */
    private Integer indexSelected;

	/**
	 * Creates the frame without a tray icon.
	 */
	public VitaleProviderFrame() {
	    // Same as the one-argument constructor with no system tray icon.
	    this(false);
    }

    /**
     * The background is installed first because initComponents builds its layout on
     * getContentPane(), i.e. on that background label. center runs after initComponents because
     * pack() there fixes the size that centering reads. The optional lists start hidden until a
     * call needs them.
     */
    public VitaleProviderFrame(boolean withTaskIcon) {
		setBackground();
		initComponents();
		center();
		setAlwaysOnTop(true);
		addIcons(withTaskIcon);
		beneficiaireLabel.setVisible(false);
		beneficiaireList.setVisible(false);
		cardReaderList.setVisible(false);
		cardReaderLabel.setVisible(false);
	}

	private void setBackground() {
		try {
			// A read failure throws IOException, which is swallowed, leaving the default content
			// pane in place.
			setContentPane(new JLabel(new ImageIcon(ImageIO.read(this.getClass().getClassLoader().getResource("images/background-vitale.png")))));
		} catch (IOException e) {
		}
	}

	@Override
	public void registerFacade(VitaleFacade facade) {
		this.facade = facade;
	}

	@Override
	public void setReaders(final List<CardReaderInfo> readers) {
		// Zero readers selects nothing. One reader is selected directly, and the combo is not
		// filled. In every branch the combo and its label stay hidden.
		if (readers == null || readers.isEmpty()) {
			cardReaderList.setVisible(false);
			cardReaderLabel.setVisible(false);
		} else if (readers.size() == 1) {
			cardReaderList.setVisible(false);
			cardReaderLabel.setVisible(false);
			facade.selectReader(readers.get(0).getName());
        } else {
			cardReaderList.setVisible(false);
			cardReaderLabel.setVisible(false);
			//on sélectionne le premier lecteur Vitale ayant la carte présente
			final Optional<CardReaderInfo> selectedReader = readers.stream()
                .filter(CardReaderInfo::isCardPresent)
                .filter(card -> card.getReaderType() == ReaderType.TYPE_VITALE)
                .findFirst()
                .map(foundReader -> {
                    facade.selectReader(foundReader.getName());
                    cardReaderList.addItem(foundReader);
                    return foundReader;
                });
			for (final CardReaderInfo reader : readers) {
				// Skips the reader that was already added first, compared by name.
				if (!selectedReader.isPresent() || !selectedReader.get().getName().equals(reader.getName())) {
					cardReaderList.addItem(reader);
				}
			}
			// Changing the combo selection forwards that reader's name to the facade.
			cardReaderList.addItemListener(event -> facade.selectReader(((CardReaderInfo)event.getItem()).getName()));
		}
	}

	@Override
	public char[] getPin(String message) {
		// This frame never prompts for a PIN; it always returns null.
		return null;
	}

	@Override
	public boolean waitUserAction(String message, final CardType cardType) {
		// Shows the message and blocks the calling thread until the frame is hidden. It returns
		// true only when OK was pressed.
		setVisible(true);
		errorLabel.setText(message);
		validated = false;

		// The loop rechecks isVisible after every wake-up, so a notify only ends the wait once the
		// frame is hidden; if it is already hidden when the thread starts, the loop exits at once.
		Thread t = new Thread() {

			@Override
			public void run() {
				synchronized (lock) {
					while(isVisible()) {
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
		// Closing the window through the system close action is routed to cancel, so the call
		// returns false and the frame is disposed.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent event) {
				cancelActionPerformed(null);
			}
		});
		try {
			// The caller resumes only when the waiter thread has seen the frame hidden.
			t.join();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		return validated;
	}

	@Override
	public void showError(String message, final CardType cardType) {
		// Unlike waitUserAction, this does not block; it only shows the message.
		setVisible(true);
		errorLabel.setText(message);
	}

	@Override
	public Integer selectBeneficiaire(final List<TAsnBeneficiaire> listeBenef) {
        // Returns the chosen position in listeBenef, or null after cancel or window close. Labels
        // are added in list order, so a combo index maps straight to the list index.
        indexSelected = null;
		setVisible(true);
		validated = false;
		errorLabel.setText("Veuillez sélectionner un bénéficiaire");
		beneficiaireLabel.setVisible(true);
		beneficiaireList.setVisible(true);
		// With the standard combo model, adding the first label selects it and fires this
		// listener, so indexSelected is normally 0 before the user acts.
		beneficiaireList.addItemListener(event -> indexSelected = beneficiaireList.getSelectedIndex());
		beneficiaireList.removeAllItems();
		// Each entry reads "NOM Prénom - date of birth", built from the beneficiary's usual names
		// and VitaleUtils.getDateNaissance.
		listeBenef.forEach(benef -> beneficiaireList.addItem(benef.getIdent().getNomUsuel()
				+ " " + benef.getIdent().getPrenomUsuel()
				+ " - " + VitaleUtils.getDateNaissance(benef.getIdent())));
		Thread t = new Thread() {

            @Override
            public void run() {
                synchronized (lock) {
                    while(isVisible()) {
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
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent event) {
                cancelActionPerformed(null);
            }
        });
		try {
			t.join();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
        // Hidden again so later screens do not show the list; okActionPerformed checks its
        // visibility to decide whether a selection is required.
        beneficiaireLabel.setVisible(false);
        beneficiaireList.setVisible(false);
		return indexSelected;
	}

    /**
	 * Initializes the form components and their layout.
	 */
    @SuppressWarnings("unchecked")
	private void initComponents() {

		cardReaderLabel = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        cardReaderList = new JComboBox<>();
        errorLabel = new JLabel();
        beneficiaireLabel = new JLabel();
        beneficiaireList = new JComboBox<>();
        // The frame has a fixed 514x337 size with no title bar; pack() below uses the preferred
        // size.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("CPS");
        setAlwaysOnTop(true);
        setMaximumSize(new Dimension(514, 337));
        setUndecorated(true);
        setPreferredSize(new Dimension(514, 337));
        setResizable(false);

        cardReaderLabel.setFont(new Font("Dialog", 0, 14));
        cardReaderLabel.setForeground(new Color(255, 255, 255));
        cardReaderLabel.setText("Lecteur de carte");

        okButton.setText("Valider");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okActionPerformed(evt);
            }
        });

        cancelButton.setText("Annuler");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });

        cardReaderList.setMinimumSize(new Dimension(250, 22));
        cardReaderList.setPreferredSize(new Dimension(300, 22));
        cardReaderList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
				cardReaderListActionPerformed(evt);
            }
        });

        errorLabel.setForeground(new Color(255, 51, 0));
        errorLabel.setHorizontalAlignment(SwingConstants.CENTER);

        beneficiaireLabel.setFont(new Font("Dialog", 0, 14));
        beneficiaireLabel.setForeground(new Color(255, 255, 255));
        beneficiaireLabel.setText("Bénéficiaires");

        beneficiaireList.setMaximumRowCount(30);
        beneficiaireList.setMinimumSize(new Dimension(250, 22));
        beneficiaireList.setName(""); // NOI18N
        beneficiaireList.setPreferredSize(new Dimension(300, 22));
        beneficiaireList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                beneficiaireListActionPerformed(evt);
            }
        });

        // Horizontal layout: a flexible left gap of at least 69, then a label column and a combo
        // column, a 401-wide error label, the buttons aligned right with a 12 gap, and a 42 right
        // margin.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
								.addContainerGap(69, Short.MAX_VALUE)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																					.addGroup(GroupLayout.Alignment.TRAILING,
																							layout.createSequentialGroup()
																									.addComponent(cancelButton)
													                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
													                                                .addComponent(okButton)
													                                                .addGap(12, 12, 12))
																					.addGroup(GroupLayout.Alignment.TRAILING,
																							 layout.createSequentialGroup()
																									  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
																							                            .addComponent(errorLabel, GroupLayout.PREFERRED_SIZE, 401, GroupLayout.PREFERRED_SIZE)
																							                            .addGroup(layout.createSequentialGroup()
																							                                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
																							                                                                .addComponent(beneficiaireLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																							                                                                .addComponent(cardReaderLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
																							                                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																							                                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
																							                                                                .addComponent(cardReaderList, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																							                                                                .addComponent(beneficiaireList,0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
								                                                                )
								                            .addGap(42, 42, 42)))));

        // Vertical layout: a flexible top gap of at least 163 pushes the content down. Below it
        // come the beneficiary row, the reader row, the 46-high error label, a 33 gap and the
        // buttons.
        layout.setVerticalGroup(
        		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGroup(GroupLayout.Alignment.TRAILING,
        				layout.createSequentialGroup()
        					  .addContainerGap(163, Short.MAX_VALUE)
        					  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        							  		  .addComponent(beneficiaireLabel)
        							  		  .addComponent(beneficiaireList,GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        					  )
        					  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        					  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        							  		  .addComponent(cardReaderList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        							  		  .addComponent(cardReaderLabel)
        					  )
        					  .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        					  .addComponent(errorLabel, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
        					  .addGap(33, 33, 33)
        					  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        							  		  .addComponent(okButton)
        							  		  .addComponent(cancelButton)
        					  )
        					  .addContainerGap()
                        )
            );

        getAccessibleContext().setAccessibleName("CPS ");
        getAccessibleContext().setAccessibleDescription("Exampleco CPS frame");

        // Sizes the frame before center() reads getSize().
        pack();
    }

	/**
	 * Clears both results, then hides, disposes and wakes the waiter, so waitUserAction returns
	 * false and selectBeneficiaire returns null. The window-closing listeners call it with a null
	 * event.
	 */
	private void cancelActionPerformed(ActionEvent evt) {
		// fermer
		validated = false;
        indexSelected = null;
        notifyAndDispose();
	}

	private void okActionPerformed(ActionEvent evt) {
	    // OK is accepted when no beneficiary list is shown or an entry is selected. Otherwise it
	    // is ignored, the frame stays up and the waiter keeps blocking. The frame is hidden, not
	    // disposed, so it can be shown again.
	    if (!beneficiaireList.isVisible() || beneficiaireList.getSelectedIndex() > -1) {
            errorLabel.setText("");
            validated = true;
            notifyLock();
        }
	}

	private void beneficiaireListActionPerformed(ActionEvent evt) {
	}
	private void cardReaderListActionPerformed(ActionEvent evt) {
	}

	private JLabel cardReaderLabel;
	private JButton okButton;
	private JButton cancelButton;
	private JComboBox<CardReaderInfo> cardReaderList;
	private JLabel errorLabel;
	private JLabel beneficiaireLabel;
	private JComboBox<String> beneficiaireList;

    private void notifyAndDispose() {
		// Hiding happens inside the monitor before notifyAll, so a woken waiter sees isVisible
		// false and leaves its loop.
		synchronized (lock) {
			setVisible(false);
			dispose();
			lock.notifyAll();
		}
	}


    private void notifyLock() {
		synchronized (lock) {
			setVisible(false);
			lock.notifyAll();
		}
    }

	private void center() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// For a 1920x1080 screen and a 514x337 frame: x = 960 - 257 = 703 and y = 540 - 168 = 372,
		// using integer division.
		setLocation(dim.width/2-this.getSize().width/2, dim.height/2-this.getSize().height/2);
	}

	private void addIcons(boolean withTrayIcon) {
		try {
			InputStream in = this.getClass().getClassLoader().getResourceAsStream("images/16X16.png");
			// An IOException while reading is swallowed, leaving the default window icon and no
			// tray icon.
			byte[] content = in.readAllBytes();
			in.close();
			ImageIcon imageIcon = new ImageIcon(content, "EXAMPLECO Vitale");
			Image image = imageIcon.getImage();
			this.setIconImage(image);

			if (withTrayIcon) {
				addTrayIcon(image);
			}

		} catch (IOException e) {
		}
	}

	private void addTrayIcon(final Image image) {
		try {
			final TrayIcon trayIcon = new TrayIcon(image);
			trayIcon.setImageAutoSize(true);
			this.popupMenu = new PopupMenu();
			MenuItem exitItem = new MenuItem("Quitter");
			// "Quitter" removes the tray icon and exits the JVM.
			exitItem.addActionListener(evt -> {
                SystemTray.getSystemTray().remove(trayIcon);
                System.exit(0);
            });
			this.popupMenu.add(exitItem);
			trayIcon.setPopupMenu(popupMenu);
			SystemTray.getSystemTray().add(trayIcon);
			// The shutdown hook removes the icon on other exits too. If the tray refuses the icon,
			// the AWTException is swallowed and the frame works without it.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> SystemTray.getSystemTray().remove(trayIcon)));
		} catch (AWTException e) {
		}
	}

}
