/*
 * Runs two demonstrations in turn from main. First it fills a DebugPresentation with four fields,
 * one per side, and renders its elements offscreen through a GraphicsEngine into a PNG file. Then
 * it builds two cars for the Figure 8 track, each driven by a DefaultCarAI, and runs the race with
 * debug mode on. Afterwards it prints each car's place and time and exits the process.
 */
import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.api.DefaultCarAI;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.graphics.GraphicsEngine;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.graphics.presentation.DebugPresentation;
import com.ibm.coderally.graphics.presentation.DebugPresentation.Location;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Draws a DebugPresentation with a field on each side into debug_presentation.png, then runs a
 * one-lap Figure 8 race between two cars in the debug window. Closing the window ends the race.
 */
public class DebugRace {

	public static void main(String[] args) throws Exception {
		DebugPresentation presentation = new DebugPresentation();
		presentation.addField("Lap", Location.TOP).setValue("1 / 1");
		presentation.addField("Speed", Location.RIGHT).setValue("42");
		presentation.addField("Damage", Location.BOTTOM).setValue("100");
		presentation.addField("Place", Location.LEFT).setValue("1st");
		// Width and height come from the presentation's track image, so the offscreen buffer
		// matches what is drawn, and the same pair goes to the engine and to draw.
		int width = presentation.track.getImage().getWidth();
		int height = presentation.track.getImage().getHeight();
		GraphicsEngine engine = new GraphicsEngine(width, height);
		// toArray with a zero-length array returns a new Renderable[] holding every element, which
		// is handed to addElement in one call.
		engine.addElement(presentation.getElements().toArray(new Renderable[0]));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		engine.draw(g, width, height);
		// The drawing already lives in the image, so the Graphics2D can be disposed before the
		// image is encoded.
		g.dispose();
		ImageIO.write(image, "png", new File("debug_presentation.png"));
		System.out.println("Wrote debug_presentation.png");

		Track track = Tracks.FIGURE_EIGHT;
		CarFactory factory = new CarFactory(new LocalFileSystem(), track.getScale());
		RaceCar[] cars = new RaceCar[2];
		for (int i = 0; i < cars.length; i++) {
			// Car i is taken from the track's vehicle names at index i, so the two cars use
			// entries 0 and 1.
			cars[i] = factory.getCarByID(track.getVehicleNames(), i);
			cars[i].setListener(new DefaultCarAI());
			cars[i].setUser("car" + (i + 1));
		}
		Race race = new Race(new LocalFileSystem(), track, 1, new CodeRallyOptions());
		// Debug mode is switched on before runRace is called.
		race.toggleDebugMode();
		race.runRace(cars);
		for (RaceCar car : cars) {
			// getRaceTimes maps each car to its time, and the time is printed as milliseconds.
			System.out.println(car.getUser() + ": place " + car.getPlace() + ", time " + race.getRaceTimes().get(car) + " ms");
		}
		// The debug window stays open after a finished race; end the example with the race.
		System.exit(0);
	}
}
