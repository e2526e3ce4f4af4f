/*
 * Main window that shows the log and controls the service. Buttons and window events call static
 * App methods. Every public update method posts its work with invokeLater, so it may be called
 * from any thread and runs on the event thread in call order.
 */
package tangram.services;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** Hlavné okno programu - log a ovládanie služby */
public final class Console extends JFrame {

	private final JTextArea logArea = new JTextArea();
	private final JLabel statusLabel = new JLabel();
	private final JButton startButton = new JButton("Spustiť službu");
	private final JButton stopButton = new JButton("Zastaviť službu");
	private final JButton configButton = new JButton("Konfigurácia");
	private final JButton aboutButton = new JButton("O programe");
	private final JButton exitButton = new JButton("Koniec");

	public Console() {
		super(AppInfo.APPLICATION_FULL);
		// Closing does nothing by itself; windowClosing below routes it to App.exitWithAsk, which
		// decides whether to exit.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setSize(900, 600);

		logArea.setEditable(false);
		logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		Swing.changeFontStyle(statusLabel, Font.BOLD);
		// Even this first status is queued with invokeLater and shows once the event thread runs
		// it.
		changeStatus("UNCREATED");

		startButton.addActionListener(e -> App.startService());
		stopButton.addActionListener(e -> App.stopService());
		configButton.addActionListener(e -> ConfigDlg.runModal(this));
		aboutButton.addActionListener(e -> App.showAbout());
		exitButton.addActionListener(e -> App.exitWithAsk());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(startButton);
		buttons.add(stopButton);
		buttons.add(configButton);
		buttons.add(aboutButton);
		buttons.add(exitButton);
		buttons.add(statusLabel);
		getContentPane().add(buttons, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Fires once, when the window is first made visible.
				App.consoleShowed();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				App.exitWithAsk();
			}
		});
	}

	public void addToLogArea(String text) {
		SwingUtilities.invokeLater(() -> {
			// A newline goes only between entries, so "a" then "b" give "a\nb" with no leading
			// blank line.
			if (logArea.getDocument().getLength() > 0) {
				logArea.append("\n");
			}
			logArea.append(text);
			// Moving the caret to the end scrolls the view to the newest text.
			logArea.setCaretPosition(logArea.getDocument().getLength());
		});
	}

	public void addToLogWaitDot() {
		// Dots go on the current line without a newline. The next addToLogArea starts a new line
		// after them.
		SwingUtilities.invokeLater(() -> logArea.append("."));
	}

	public void changeStatus(String status) {
		SwingUtilities.invokeLater(() -> statusLabel.setText("Server status: " + status));
	}

	public void setWaitOn() {
		setWait(true);
	}

	public void setWaitOff() {
		setWait(false);
	}

	/**
	 * Start, stop and configuration are disabled while waiting; About and Exit stay usable.
	 */
	private void setWait(boolean wait) {
		SwingUtilities.invokeLater(() -> {
			setCursor(Cursor.getPredefinedCursor(wait ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
			startButton.setEnabled(!wait);
			stopButton.setEnabled(!wait);
			configButton.setEnabled(!wait);
		});
	}
}
