package com.ibm.coderally.graphics;

import com.ibm.coderally.track.Track;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A window that shows a race as it runs, for debugging.
 */
public class TestFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public TestFrame(Track track, final GraphicsEngine engine) {
		super(track.getName());
		JPanel panel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				engine.draw((Graphics2D) g, getWidth(), getHeight());
			}
		};
		panel.setPreferredSize(new Dimension(track.getImage().getWidth(), track.getImage().getHeight()));
		setContentPane(panel);
		// Closing the window disposes it, so isVisible turns false and the race stops.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
		setVisible(true);
	}
}
