/*
 * Test helpers that write log files and search Swing component trees; log makes a temporary file,
 * deleted at JVM exit, and fills it through append, while find collects components of a type in
 * depth-first order.
 */
package ixdazo.jfreechart;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Log files written by the tests, and the Swing parts they look up in a viewer. */
class Fixtures {

	static String log(String... lines) throws IOException {
		File file = File.createTempFile("ixdazo", ".log");
		file.deleteOnExit();
		append(file.getPath(), lines);
		return file.getPath();
	}

	static void append(String path, String... lines) throws IOException {
		// Opening in append mode keeps earlier lines, so a test can grow a log between generator
		// ticks.
		try (FileWriter writer = new FileWriter(path, true)) {
			for (String line : lines) writer.write(line + "\n");
		}
	}

	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}
}
