/*
 * Tests the line-chart plotters on logs whose lines hold a time and then one value per series. The
 * live test calls a DataGenerator's actionPerformed directly as timer ticks and grows the log
 * between them. The offline test loads two logs into one viewer, then drives its paging buttons
 * and scroll bar and checks both domain axes.
 */
package ixdazo.jfreechart;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JScrollBar;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.Test;

public class PlotterTest {

	/**
	 * Uses the first ChartPanel under the plotter; index follows the order of the series names, so
	 * series 0 takes the first value column.
	 */
	private static XYSeries series(java.awt.Container plotter, int index) {
		ChartPanel panel = Fixtures.find(plotter, ChartPanel.class).get(0);
		return ((XYSeriesCollection) panel.getChart().getXYPlot().getDataset()).getSeries(index);
	}

	@Test
	public void liveTickReadsNewLinesThenHoldsTheLastValue() throws Exception {
		String log = Fixtures.log();
		IxdaZo plotter = new IxdaZo("Speed", "Speed", "km/h", ChartColor.black, 0.0, 100.0, 20.0, 600, 300,
				2, new String[] {"target", "actual"}, 1.5f, 10.0);
		IxdaZo.DataGenerator generator = plotter.new DataGenerator(100, log);
		generator.actionPerformed(null);
		assertEquals(0, series(plotter, 0).getItemCount());

		Fixtures.append(log, "0.0 10 20", "0.5 11 21");
		generator.actionPerformed(null);
		assertEquals(2, series(plotter, 0).getItemCount());
		assertEquals(21.0, series(plotter, 1).getY(1).doubleValue(), 0);

		// With no new lines, the tick is expected to repeat the last values at 0.1 past the last
		// time read: 0.5 + 0.1 = 0.6.
		generator.actionPerformed(null);
		XYSeries target = series(plotter, 0);
		assertEquals(3, target.getItemCount());
		assertEquals(0.6, target.getX(2).doubleValue(), 1e-9);
		assertEquals(11.0, target.getY(2).doubleValue(), 0);

		Fixtures.append(log, "0.7 12 22");
		generator.actionPerformed(null);
		assertEquals(12.0, series(plotter, 0).getY(3).doubleValue(), 0);
	}

	@Test
	public void offlineViewerReadsWholeLogsAndPagesEveryPlot() throws Exception {
		String[] lines = new String[3000];
		for (int i = 0; i < lines.length; i++) lines[i] = i / 100.0 + " " + i % 90 + " 4";
		String speed = Fixtures.log(lines);
		String throttle = Fixtures.log("0 7", "1 8");
		MultiplePlotterOfflineViewer viewer = new MultiplePlotterOfflineViewer(new String[] {"Speed", "Throttle"},
				new String[] {"Speed", "Throttle"}, new String[] {"km/h", "%"}, new double[] {0, 0},
				new double[] {100, 100}, new double[] {10, 20}, 500, 300, new int[] {2, 1},
				new String[][] {{"target", "actual"}, {"throttle"}}, 1.5f, new double[] {0, 0}, 2,
				new String[] {speed, throttle}, 2);
		List<OfflinePlotter> plotters = Fixtures.find(viewer, OfflinePlotter.class);
		// Polls up to 50 times at 100 ms, about 5 s, until all 3000 speed points have loaded.
		for (int i = 0; i < 50 && series(plotters.get(0), 0).getItemCount() < 3000; i++) Thread.sleep(100);
		assertEquals(3000, series(plotters.get(0), 1).getItemCount());
		assertEquals(2, series(plotters.get(1), 0).getItemCount());
		// A tick on a file that does not exist must leave the loaded points unchanged.
		plotters.get(1).new DataGenerator(1, throttle + ".missing").actionPerformed(null);
		assertEquals(2, series(plotters.get(1), 0).getItemCount());

		NumberAxis speedAxis = plotters.get(0).domain;
		NumberAxis throttleAxis = plotters.get(1).domain;
		assertEquals(0, speedAxis.getLowerBound(), 0);
		assertEquals(10, speedAxis.getUpperBound(), 0);
		// Buttons come in tree order: previous first, then next.
		JButton prev = Fixtures.find(viewer, JButton.class).get(0);
		JButton next = Fixtures.find(viewer, JButton.class).get(1);
		// Next moves both windows to start at 300, each keeping its own width: 300 to 310 for
		// speed, 320 as throttle's upper bound.
		next.doClick();
		assertEquals(300, speedAxis.getLowerBound(), 0);
		assertEquals(310, speedAxis.getUpperBound(), 0);
		assertEquals(320, throttleAxis.getUpperBound(), 0);

		// Value 50 is expected to shift speed by 5 and throttle to 310, half of each plot's own
		// window width.
		Fixtures.find(viewer, JScrollBar.class).get(0).setValue(50);
		assertEquals(305, speedAxis.getLowerBound(), 0);
		assertEquals(310, throttleAxis.getLowerBound(), 0);

		// Previous goes back 300 and keeps the scroll offset: speed 305 becomes 5, throttle 330
		// becomes 30.
		prev.doClick();
		assertEquals(5, speedAxis.getLowerBound(), 0);
		assertEquals(30, throttleAxis.getUpperBound(), 0);
	}
}
