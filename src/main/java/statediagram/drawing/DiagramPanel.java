package statediagram.drawing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import codegen.Config;
import statediagram.drawing.Drawing.DrawMode;
import statediagram.model.Event;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.settings.Settings;
import statediagram.simulator.ImageRenderer;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * The editor's panel that shows a machine, or one region of it, drawn by Graphviz, with the
 * selected states and transitions highlighted.
 */
public class DiagramPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private StateMachine machine;
	private final State owner;
	private DrawMode mode = DrawMode.DEFAULT;
	/**
	 * Empty rather than null, so a redraw before any selection highlights nothing.
	 */
	private Set<State> selectedStates = Set.of();
	private List<Event> selectedEvents = List.of();
	private BufferedImage image;
	private String source = "";
	private String error;

	/**
	 * @param owner the state owning the region drawn, or null for a whole machine
	 */
	public DiagramPanel(StateMachine machine, State owner) {
		this.machine = machine;
		this.owner = owner;
		setBackground(Color.WHITE);
	}

	public void setMachine(StateMachine machine) {
		this.machine = machine;
	}

	public void setMode(DrawMode mode) {
		this.mode = mode;
	}

	/** The states and transitions drawn highlighted. */
	public void setSelection(Set<State> states, List<Event> events) {
		selectedStates = states;
		selectedEvents = events;
	}

	/** The dot text of the drawing shown. */
	public String getSource() {
		return source;
	}

	/** Draws the machine anew; a failure shows its message instead of the image. */
	public void redraw() {
		try {
			List<StateWithCoordinates> coord = new ArrayList<StateWithCoordinates>();
			Drawing drawing = new Drawing(Drawing.DrawFormat.DOT);
			drawing.setParent(owner);
			String text = drawing.graph(selectedStates, selectedEvents, machine, new Settings(), mode, coord);
			String png = new ImageRenderer(Config.instance().getDotExecutable()).render(text, coord);
			image = ImageIO.read(new File(png));
			// Source and error change only after the image is read. On failure the previous image
			// and source stay and the message is shown over them.
			source = text;
			error = null;
		} catch (Exception e) {
			error = "The drawing failed: " + e.getMessage();
		}
		// 20 is the 10-pixel margin on each side, matching the image drawn at 10, 10.
		setPreferredSize(image == null ? new Dimension(400, 300) : new Dimension(image.getWidth() + 20, image.getHeight() + 20));
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			g.drawImage(image, 10, 10, null);
		}
		if (error != null) {
			g.setColor(Color.RED);
			g.drawString(error, 10, getHeight() - 10);
		}
	}
}
