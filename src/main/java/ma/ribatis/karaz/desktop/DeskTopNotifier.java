/*
 * Runs the application's system-tray presence: init schedules createAndShowGUI on the Swing event
 * thread, which puts the shared static trayIcon in the tray with a popup menu for about, licence,
 * documents folder, notification toggles, halt, signature test, configuration and exit. The static
 * notify, notifyWarn, notifyError and notifyStat methods pop tray balloons whose caption and text
 * come from the lazily loaded messages properties, each gated by its own enable flag. Those flags
 * start from PropertiesLoader settings and are then flipped by the menu checkboxes. The
 * configuration dialog copies non-blank edits back into PropertiesLoader and saves them.
 */
package ma.ribatis.karaz.desktop;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import ma.ribatis.karaz.docsigner.DocumentSignerService;
import ma.ribatis.karaz.docsigner.PropertiesLoader;

import org.apache.log4j.Logger;

public class DeskTopNotifier {
	
	 static Logger logger = Logger.getLogger(DeskTopNotifier.class);
	
	 /**
	  * Guards init against running twice; it is set true as soon as the GUI job is queued, and set
	  * back to false on the event thread if the tray is unsupported or building the GUI throws, so
	  * a later init can retry.
	  */
	 private static boolean initialized = false;
	 
	 
	 /**
	  * Message-key prefixes passed to the notify methods; each is looked up with the _caption and
	  * _text suffixes in the messages properties.
	  */
	 public static final String DOWNLOAD_ERROR   = "DOWNLOAD_ERROR";
	 public static final String UPLOAD_ERROR     = "UPLOAD_ERROR";
	 public static final String TRIGGERING_ERROR = "TRIGGERING_ERROR";
	 public static final String PRIVATE_KEY_ERROR= "PRIVATE_KEY_ERROR";
	 public static final String JOB_DONE         = "JOB_DONE";
	 
	 /**
	  * Single icon shared by the tray and every notify method; its image is loaded from the
	  * classpath while the class initializes, and createImage yields null if the resource is
	  * absent.
	  */
	 static final   TrayIcon trayIcon = new TrayIcon(
	            createImage("/Logo-Karaz-Dektop_16.png", "Karaz E-Sign"));
	 public static final String CHECK_ERROR = "CHECK_ERROR";
	  
	/**
	 * Lazy cache of message texts; the halt checkbox sets it back to null so the next getMessages
	 * call reloads it from PropertiesLoader.
	 */
	public static Properties messages = null; 
	 
	 public static Properties getMessages(){ 
		 if(messages == null ){
			 messages = PropertiesLoader.loadMessageProperties();
		 }
		 return messages;
	 }
	 
	 /**
	  * Per-category switches read once when the class loads; after that only the Notification
	  * submenu checkboxes change them, and only in memory.
	  */
	 private static boolean enableInfo  = PropertiesLoader.isNotificationInfo();
	 private static boolean enableStat  = PropertiesLoader.isNotificationStat();
	 private static boolean enableError = PropertiesLoader.isNotificationError();
	 private static boolean enableWarn  = PropertiesLoader.isNotificationWarn();
	 /**
	  * Logs the lookup and, when info balloons are enabled, shows messageKey_caption and
	  * messageKey_text; a missing entry falls back to the key itself, so notify("JOB_DONE") with
	  * no entries shows JOB_DONE as both caption and text.
	  */
	 public static void notify(String messageKey){
		 logger.info("notify caption="+messageKey+">>"+getMessages().getProperty(messageKey+"_caption", messageKey));
		 logger.info("notify text="+messageKey+">>"+getMessages().getProperty(messageKey+"_text", messageKey));
		 if((trayIcon != null  ) && enableInfo)
			 trayIcon.displayMessage(
				getMessages().getProperty(messageKey+"_caption", messageKey),
			 	getMessages().getProperty(messageKey+"_text", messageKey), 
			 	TrayIcon.MessageType.INFO);
		 
	 }
	 
	 /**
	  * Fills every {p0} in the text with value, taken literally by String.replace; value must not
	  * be null, because String.replace rejects a null replacement.
	  */
	 public static void notifyWarn(String messageKey,String value){
		 if((trayIcon != null  ) && enableWarn)
			 trayIcon.displayMessage(
				getMessages().getProperty(messageKey+"_caption", messageKey),
			 	getMessages().getProperty(messageKey+"_text", messageKey).replace("{p0}", value), 
			 	TrayIcon.MessageType.WARNING);
		 
	 }
	 
	 /**
	  * Unlike the other notify methods, any exception from lookup or display is caught and logged
	  * here, so error paths in callers are not interrupted by it.
	  */
	 public static void notifyError(String messageKey){
		try{ 
		logger.info("notifyError" + messageKey );
		 if((trayIcon != null ) &&  enableError )
			trayIcon.displayMessage(
					getMessages().getProperty(messageKey+"_caption", messageKey),
				 	getMessages().getProperty(messageKey+"_text", messageKey), 
				 	TrayIcon.MessageType.ERROR);
		} catch(Exception e){
			 logger.error("Error in notifyError ",e);
		}
		 
	 }
	 /**
	  * Substitutes the counts into the text: with the text "{done} signed, {skiped} skipped",
	  * notifyStat(JOB_DONE, 3, 1) shows "3 signed, 1 skipped".
	  */
	 public static void notifyStat(String jobDone, int dones, int skiped) {
		 if((trayIcon != null  ) && enableStat)
			 trayIcon.displayMessage(
					getMessages().getProperty(jobDone+"_caption", jobDone),
				 	getMessages().getProperty(jobDone+"_text", jobDone)
				 		.replace("{done}", ""+dones)
				 		.replace("{skiped}", ""+skiped),
				 	TrayIcon.MessageType.INFO);
		 
	}

	public static void init() {
		
		// Later calls return at once for as long as the flag stays true.
		if(initialized) return;
		try {
			// Requests the Windows look and feel; where it is unavailable the exception is only
			// logged and Swing keeps its current look and feel.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (UnsupportedLookAndFeelException ex) {
			logger.error("ERROR IN DESKTOP INI ",ex);
		} catch (IllegalAccessException ex) {
			logger.error("ERROR IN DESKTOP INI ",ex);
		} catch (InstantiationException ex) {
			logger.error("ERROR IN DESKTOP INI ",ex);
		} catch (ClassNotFoundException ex) {
			logger.error("ERROR IN DESKTOP INI ",ex);
		}
		// Turns off bold fonts, which only matters for the Metal look and feel used when the
		// Windows one could not be set.
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		
		// Lists the installed look and feels in the log, to show which ones were available on this
		// machine.
		for(UIManager.LookAndFeelInfo lf : UIManager.getInstalledLookAndFeels()){
			logger.info("lf:" + lf.getName()+"  "+lf.getClassName());
			
		}
		
		 //Schedule a job for the event-dispatching thread:
		//creating and showing this application's GUI.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			// Runs later on the event thread, so the flag below is already true by then; a failure
			// here resets it.
			public void run() {
				try{
					createAndShowGUI();
				}
				catch(Exception e){
					logger.error("Error in createAndShowGUI ",e);
					initialized = false;
				}
			}
		});
		// Set before the queued job runs, so repeated calls of init do not queue another GUI
		// build.
		initialized = true;
	}

	/**
	 * True while the halt checkbox is unchecked; in this class only that checkbox's listener sets
	 * it.
	 */
	public static boolean halt = false;

	public static boolean checkSignature = false;

	
	/**
	 * Must run on the event thread; it builds the popup, adds the icon to the tray, wires every
	 * menu action, then syncs the checkbox states with the current flags.
	 */
	private static void createAndShowGUI() {
		// Without tray support nothing is built and initialized goes back to false.
		if (!SystemTray.isSupported()) {
            logger.warn("SystemTray is not supported");
            initialized = false;
            return;
        }
		final PopupMenu popup = new PopupMenu();
		final SystemTray tray = SystemTray.getSystemTray();

		// Create a pop-up menu components
		MenuItem aboutItem = new MenuItem(getMessages().getProperty("about_label", "About"));
		// Checked means work proceeds; its listener switches the label between halt_on_label and
		// halt_off_label.
		CheckboxMenuItem haltItem = new CheckboxMenuItem(getMessages().getProperty("halt_on_label", "halt"));
		Menu displayMenu = new Menu(getMessages().getProperty("cbm.label.notification", "Notification"));
		CheckboxMenuItem errorItem   = new CheckboxMenuItem(getMessages().getProperty("cbm.label.error", "Error"));
	    CheckboxMenuItem warningItem = new CheckboxMenuItem(getMessages().getProperty("cbm.label.warn", "Warning"));
	    CheckboxMenuItem infoItem    = new CheckboxMenuItem(getMessages().getProperty("cbm.label.info", "Info"));
	    CheckboxMenuItem statItem    = new CheckboxMenuItem(getMessages().getProperty("cbm.label.stat", "stat"));
	    
		 MenuItem checkEsign = new MenuItem(getMessages().getProperty("cbm.label.checkesign", "Test de Signature"));
		 MenuItem configMenu = new MenuItem(getMessages().getProperty("cbm.label.configuration", "Configuration"));
	 
		MenuItem exitItem   = new MenuItem(getMessages().getProperty("exit_label", "Exit"));
		MenuItem gedItem   = new MenuItem(getMessages().getProperty("ged_label", "Documents"));
		MenuItem licenceItem   = new MenuItem(getMessages().getProperty("licence_label", "Licence"));
		
		//Add components to pop-up menu
		popup.add(aboutItem);
		popup.add(licenceItem);
		popup.addSeparator();
		popup.add(gedItem);
		popup.addSeparator();
		// The Notification submenu groups the four checkboxes bound to the error, warning, info
		// and stat flags.
		popup.add(displayMenu);
		displayMenu.add(errorItem);
		displayMenu.add(warningItem);
		displayMenu.add(infoItem);
		displayMenu.add(statItem);
		popup.add(haltItem);
		popup.add(checkEsign);
		popup.add(configMenu);
		popup.add(exitItem);
		trayIcon.setPopupMenu(popup);
		try {
			// If the tray refuses the icon, the method returns before any listener is attached, so
			// the menu items then do nothing.
			tray.add(trayIcon);
		} catch (AWTException e) {
			logger.info("TrayIcon could not be added.");
			return;
		}

		// getProperty without a default: a missing icon.tooltip key gives null, which leaves the
		// icon without a tooltip.
		trayIcon.setToolTip(getMessages().getProperty("icon.tooltip"));
		// Clicking the icon itself does nothing; all actions go through the popup menu.
		trayIcon.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

		aboutItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				 createIcone("/KarazIcon32.png", "Karaz E-Sign");
				// JLabel renders about_text as HTML when it starts with <html>; the overridden
				// sizes keep the dialog content at least 460x400 pixels.
				JLabel labelHtml = new JLabel( getMessages().getProperty("about_text")) {
					@Override
					public Dimension getPreferredSize() {
						return new Dimension(460,400);
					}
					@Override
					public Dimension getMinimumSize() {
						return new Dimension(460,400);
					}
					@Override
					public Dimension getMaximumSize() {
						
						return new Dimension(600,700);
					}
				};
				labelHtml.setVerticalAlignment(JLabel.CENTER);
				labelHtml.setHorizontalAlignment(JLabel.CENTER);
                JOptionPane.showConfirmDialog(null, labelHtml,getMessages().getProperty("about_title"), JOptionPane.DEFAULT_OPTION);
			
			}
		});
		checkEsign.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Runs on the event thread, which waits until checkSignature returns before
				// handling other menu events.
				new DocumentSignerService().checkSignature();
			}
		});
		configMenu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Builds a six-row form: each field sits 10px east of its label and each row 10px
				// below the previous one; the first row has no vertical constraint and labels have
				// no horizontal one, so they align to the top and left edges.
				SpringLayout springLayout=new SpringLayout();
				JPanel panel=new JPanel(springLayout);
				panel.setSize(600, 400);
				
				Component labelRemoteServer = new JLabel(DeskTopNotifier.getMessages().getProperty("configuration.remoteServer","Remote Server"),JLabel.TRAILING); 
				configLabel(labelRemoteServer);
				panel.add(labelRemoteServer);
			    JTextField remoteServer = new JTextField();
				configField(remoteServer);
				// Fields are prefilled from PropertiesLoader, so pressing OK without edits writes
				// the current values back.
				remoteServer.setText(PropertiesLoader.getRemoteServer());
			 	panel.add(remoteServer);
			 	springLayout.putConstraint(SpringLayout.WEST, remoteServer,10,SpringLayout.EAST, labelRemoteServer );
				
			 	Component labelUserName = new JLabel(DeskTopNotifier.getMessages().getProperty("configuration.userName","user Name"),JLabel.TRAILING); 
				configLabel(labelUserName);
				panel.add(labelUserName);
			    JTextField userLogin = new JTextField();
				configField(userLogin);
				userLogin.setText(PropertiesLoader.getSignerLogin());
			 	panel.add(userLogin);
			 	springLayout.putConstraint(SpringLayout.WEST, userLogin,10,SpringLayout.EAST, labelUserName );
			 	springLayout.putConstraint(SpringLayout.NORTH, labelUserName, 10,SpringLayout.SOUTH, labelRemoteServer );
			 	springLayout.putConstraint(SpringLayout.NORTH, userLogin, 10,SpringLayout.SOUTH, remoteServer );
			 	
			 	Component labelToken = new JLabel(DeskTopNotifier.getMessages().getProperty("configuration.userToken", "user token"),JLabel.TRAILING); 
				DeskTopNotifier.configLabel(labelToken);
				panel.add(labelToken);
			    JTextField userSecurityToken = new JTextField();
			    DeskTopNotifier.configField(userSecurityToken);
			    userSecurityToken.setText(PropertiesLoader.getSignerToken());
			 	panel.add(userSecurityToken);
			 	springLayout.putConstraint(SpringLayout.WEST, userSecurityToken,10,SpringLayout.EAST, labelToken );
			 	springLayout.putConstraint(SpringLayout.NORTH, labelToken, 10,SpringLayout.SOUTH, labelUserName );
			 	springLayout.putConstraint(SpringLayout.NORTH, userSecurityToken, 10,SpringLayout.SOUTH, userLogin );
			 	
			 	Component labelAlias = new JLabel(DeskTopNotifier.getMessages().getProperty("configuration.alias", "user token"),JLabel.TRAILING); 
				DeskTopNotifier.configLabel(labelAlias);
				panel.add(labelAlias);
			    JTextField keyAlias = new JTextField();
			    DeskTopNotifier.configField(keyAlias);
			    keyAlias.setText(PropertiesLoader.getAlias());
			 	panel.add(keyAlias);
			 	springLayout.putConstraint(SpringLayout.WEST, keyAlias,10,SpringLayout.EAST, labelAlias );
			 	springLayout.putConstraint(SpringLayout.NORTH, labelAlias, 10,SpringLayout.SOUTH, labelToken );
			 	springLayout.putConstraint(SpringLayout.NORTH, keyAlias, 10,SpringLayout.SOUTH, userSecurityToken );
			 	
			 	Component labelreason = new JLabel(DeskTopNotifier.getMessages().getProperty("configuration.reason", "Reason"),JLabel.TRAILING); 
				DeskTopNotifier.configLabel(labelreason);
				panel.add(labelreason);
			    JTextField reason = new JTextField();
			    DeskTopNotifier.configField(reason);
			    reason.setText(PropertiesLoader.getReason());
			 	panel.add(reason);
			 	springLayout.putConstraint(SpringLayout.WEST, reason,10,SpringLayout.EAST, labelreason );
			 	springLayout.putConstraint(SpringLayout.NORTH, labelreason, 10,SpringLayout.SOUTH, labelAlias );
			 	springLayout.putConstraint(SpringLayout.NORTH, reason, 10,SpringLayout.SOUTH, keyAlias );
			 	
			 	Component labellocation = new JLabel(DeskTopNotifier.getMessages().getProperty("configuration.location", "location"),JLabel.TRAILING); 
				DeskTopNotifier.configLabel(labellocation);
				panel.add(labellocation);
			    JTextField location = new JTextField();
			    DeskTopNotifier.configField(location);
			    location.setText(PropertiesLoader.getLocation());
			 	panel.add(location);
			 	springLayout.putConstraint(SpringLayout.WEST, location,10,SpringLayout.EAST, labellocation );
			 	springLayout.putConstraint(SpringLayout.NORTH, labellocation, 10,SpringLayout.SOUTH, labelreason );
			 	springLayout.putConstraint(SpringLayout.NORTH, location, 10,SpringLayout.SOUTH, reason );
			 	
			 	// Six rows of 25px plus five 10px gaps need 200px, which fits in the 230px height.
			 	panel.setPreferredSize(new Dimension(450,230));
			 	 Icon icon=createIcone("/KarazIcon32.png", "Karaz E-Sign");
			 	 int res = JOptionPane.showConfirmDialog(null, panel, getMessages().getProperty("about_title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon);
			 	 // Only OK saves; Cancel or closing the dialog leaves all properties untouched.
			 	 if(res == JOptionPane.OK_OPTION){
			 	 //update properties 
			 		 if(notEmpty(remoteServer.getText())){
			 			// A blank or whitespace-only field keeps the stored value; e.g. "   " in
			 			// the location field leaves karaz.docsigner.signature.location as it was.
			 			PropertiesLoader.getProperties().setProperty("karaz.docsigner.nr.service", remoteServer.getText());
			 		 }
			 		 if(notEmpty(userLogin.getText())){
			 			PropertiesLoader.getProperties().setProperty("karaz.docsigner.signerLogin", userLogin.getText());
			 		 }
			 		 if(notEmpty(userSecurityToken.getText())){
			 			PropertiesLoader.getProperties().setProperty("karaz.docsigner.signerToken", userSecurityToken.getText());
			 		 }
			 		 if(notEmpty(keyAlias.getText())){
			 			PropertiesLoader.getProperties().setProperty("karaz.docsigner.key.alias", keyAlias.getText());
			 		 }
			 		 if(notEmpty(reason.getText())){
			 			PropertiesLoader.getProperties().setProperty("karaz.docsigner.signature.reason", reason.getText());
			 		 }
			 		 if(notEmpty(location.getText())){
			 			PropertiesLoader.getProperties().setProperty("karaz.docsigner.signature.location", location.getText());
			 		 }
			 		 // Runs once after all non-blank fields are copied into the properties, so a
			 		 // single save covers every edit.
			 		 PropertiesLoader.saveProperties(); 
			 		 PropertiesLoader.raz();
			 	 }
			}
		});
		errorItem.addItemListener(new ItemListener() {

	        public void itemStateChanged(ItemEvent e) {
	            // Checked enables error balloons; the change lasts only in memory for this run.
	            enableError = e.getStateChange() == ItemEvent.SELECTED ;
	                
	            }
	           
	   });
		infoItem.addItemListener(new ItemListener() {

	        public void itemStateChanged(ItemEvent e) {
	            enableInfo = e.getStateChange() == ItemEvent.SELECTED ;
	                
	            }
	           
	   });
		 
		warningItem.addItemListener(new ItemListener() {

	        public void itemStateChanged(ItemEvent e) {
	            enableWarn = e.getStateChange() == ItemEvent.SELECTED ;
	                
	            }
	           
	   });
		haltItem.addItemListener(new ItemListener() {

	        public void itemStateChanged(ItemEvent e) {
	            // Re-checking also calls PropertiesLoader.raz and clears the message cache so
	            // texts reload before work resumes; the label is set first, still from the old
	            // messages.
	            boolean on = e.getStateChange() == ItemEvent.SELECTED ;
	            if(on){
	            	haltItem.setLabel(getMessages().getProperty("halt_on_label"));
	            	PropertiesLoader.raz();
	            	messages = null;
	            	halt = false;
	            } else {
	            	haltItem.setLabel(getMessages().getProperty("halt_off_label"));
	            	halt = true;
	            }
	                
	            }
	           
	   });
		statItem.addItemListener(new ItemListener() {

	        public void itemStateChanged(ItemEvent e) {
	            enableStat = e.getStateChange() == ItemEvent.SELECTED ;
	                
	            }
	           
	   });
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only YES removes the icon and ends the JVM with status 0; NO or closing the
				// dialog keeps the application running.
				int code = JOptionPane.showConfirmDialog(null, getMessages().getProperty("exit_text"), "",
						JOptionPane.YES_NO_OPTION);
				if (code == JOptionPane.YES_OPTION) {
					tray.remove(trayIcon);
					System.exit(0);
				}
			}
		});
		
		licenceItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// Without Desktop support the item does nothing; an IOException, e.g. for a
				// missing licence file, is only logged.
				if (Desktop.isDesktopSupported()) {

					try {

						File myFile = new File(PropertiesLoader.getLicenceFilePath());
						Desktop.getDesktop().open(myFile);

					} catch (IOException ex) {
						logger.error("Erron on opening licence file",ex);
					}
				}
				
			}
		});
		gedItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				if (Desktop.isDesktopSupported()) {

					try {

						// Opens the working directory in the platform's file browser, under the
						// same Desktop support check.
						Desktop.getDesktop().open(PropertiesLoader.getWorkDir());

					} catch (IOException ex) {
						logger.error("Erron on opening licence file",ex);
					}
				}
				
			}
		});
		// Done after all listeners are attached, so the checkboxes show the flags as loaded from
		// PropertiesLoader and halt as not set.
		errorItem.setState(enableError);
		infoItem.setState(enableInfo);
		statItem.setState(enableStat);
		warningItem.setState(enableWarn);
		haltItem.setState(!halt);
		
	}

	/**
	 * Null and whitespace-only text both count as empty.
	 */
	protected static boolean notEmpty(String text) {
		return (text != null && !text.trim().isEmpty());
	}

	 /**
	  * Labels are 150x25 and fields 250x25, so a form row with its 10px gap is 410px wide, within
	  * the 450px panel.
	  */
	 protected static void configLabel( Component label){
		 label.setPreferredSize(new Dimension(150,25));
	 }
	 protected static void configField( Component field){
		 field.setPreferredSize(new Dimension(250,25));
	 }
	//Load an image from the classpath
	protected static Image createImage(String path, String description) {
		// A leading slash resolves the path from the classpath root; on a missing resource it
		// prints to stderr and returns null.
		URL imageURL = DeskTopNotifier.class.getResource(path);
		if (imageURL == null) {
			System.err.println("Resource not found: " + path);
			return null;
		} else {
			return (new ImageIcon(imageURL, description)).getImage();
		}
	}
	/**
	 * Same lookup as createImage but returns the ImageIcon itself, for use as a dialog icon; on
	 * null, JOptionPane falls back to its default icon.
	 */
	protected static ImageIcon createIcone(String path, String description) {
		URL imageURL = DeskTopNotifier.class.getResource(path);
		if (imageURL == null) {
			System.err.println("Resource not found: " + path);
			return null;
		} else {
			return (new ImageIcon(imageURL, description));
		}
	}
	
}
