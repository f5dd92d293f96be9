/*
 * Tests the scheduling viewers on logs whose first line lists node names and whose later rows are
 * "time, node, flag", where 1 opens a task bar for that node and 0 closes it. Live tests call a
 * DataGenerator's actionPerformed directly as timer ticks, appending rows between them. Offline
 * tests build a viewer on a whole log, then type a page number, click plot and the zoom buttons,
 * and check each node's TaskSeries spans, the date axis and the scroll bar.
 */
package ixdazo.jfreechart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.XYTaskDataset;
import org.junit.Test;

public class SchedulingTest {

	/**
	 * Viewers store task durations as CpsDuration, so the cast gives the raw start and end
	 * milliseconds.
	 */
	private static CpsDuration span(TaskSeries series, int item) {
		return (CpsDuration) series.get(item).getDuration();
	}

	private static void assertSpan(long start, long end, TaskSeries series, int item) {
		assertEquals(start, span(series, item).start);
		assertEquals(end, span(series, item).end);
	}

	@Test
	public void liveGeneratorOpensATaskAndStretchesItToTheNextInactiveRow() throws Exception {
		String log = Fixtures.log("A,B");
		SchedulingOfflineViewer viewer = new SchedulingOfflineViewer(log, "Cyber System Internals");
		SchedulingOfflineViewer.DataGenerator generator = viewer.new DataGenerator(20, log);
		Fixtures.append(log, "100, A, 1", "130, B, 1", "150, A, 0", "170, B, 0");

		// After one tick only A's opening row has been seen, giving a zero-length span from 100 to
		// 100.
		generator.actionPerformed(null);
		TaskSeries a = viewer.tsCollection.getSeries("A");
		assertEquals(1, a.getItemCount());
		assertSpan(100, 100, a, 0);

		// Two more ticks close both spans at their 0 rows: A from 100 to 150, B from 130 to 170.
		generator.actionPerformed(null);
		generator.actionPerformed(null);
		assertSpan(100, 150, a, 0);
		assertSpan(130, 170, viewer.tsCollection.getSeries("B"), 0);

		Fixtures.append(log, "99700, A, 1", "99800, A, 0", "100000, B, 1", "100190, B, 0");
		for (int tick = 0; tick < 3; tick++) generator.actionPerformed(null);
		// Maximum minus visible amount is the bar's furthest position, so the far rows must have
		// widened its range enough to show 100190.
		viewer.scrollBar.setValue(viewer.scrollBar.getMaximum() - viewer.scrollBar.getVisibleAmount());
		assertTrue(viewer.dateaxis.getUpperBound() >= 100190);
	}

	@Test
	public void offlineViewerLoadsTheFirstPagePlotsTheTypedPageAndZooms() throws Exception {
		String log = Fixtures.log("A,B", "1000, A, 1", "2000, A, 0", "59000, B, 1", "61000, B, 0",
				"121000, B, 0", "125000, A, 1", "126000, A, 0", "190000, A, 1");
		SchedulingOfflineViewer viewer = new SchedulingOfflineViewer(log, "Cyber System Internals (offline)");
		TaskSeries a = viewer.tsCollection.getSeries("A");
		TaskSeries b = viewer.tsCollection.getSeries("B");
		// Only the first page is loaded; B stays at 59000 to 59000 because its closing row at
		// 61000 lies beyond it, and end is expected to be 59000.
		assertEquals(1, a.getItemCount());
		assertSpan(1000, 2000, a, 0);
		assertSpan(59000, 59000, b, 0);
		assertEquals(59000, viewer.end, 0);

		// Page 2 replaces the tasks; B's row at 121000 has no opening in that page, so its bar is
		// expected to start at 120000.
		viewer.startField.setText("2");
		viewer.plotButton.doClick();
		assertEquals(1, a.getItemCount());
		assertSpan(125000, 126000, a, 0);
		assertSpan(120000, 121000, b, 0);
		assertEquals(60000, viewer.scrollBar.getMinimum());

		// Zooming in sets interval to 100 and narrows the axis to 100 ms from 120000, with the
		// bar's minimum moved there as well.
		viewer.zoomin_btn.doClick();
		assertEquals(100, viewer.interval, 0);
		assertEquals(100, viewer.dateaxis.getUpperBound() - viewer.dateaxis.getLowerBound(), 1e-6);
		assertEquals(120000, viewer.scrollBar.getMinimum());
		assertEquals(120000, viewer.dateaxis.getLowerBound(), 1e-6);
		// Two clicks out are expected to bring interval to 300 and the bar's range to 40000
		// through 60000.
		viewer.zoomout_btn.doClick();
		viewer.zoomout_btn.doClick();
		assertEquals(300, viewer.interval, 0);
		assertEquals(40000, viewer.scrollBar.getMinimum());
		assertEquals(60000, viewer.scrollBar.getMaximum());
	}

	@Test
	public void collapsedViewerGivesEachNodeItsOwnChart() throws Exception {
		String log = Fixtures.log("A,B", "10, A, 1", "40, A, 0", "50, B, 1", "90, B, 0");
		CollapsedSchedulingOfflineViewer viewer = new CollapsedSchedulingOfflineViewer(log, "Serialized Schedule (offline)");
		// Each of the two nodes gets its own chart, whose dataset holds only that node's series,
		// the same TaskSeries object.
		assertEquals(2, viewer.jfreechart.length);
		for (int i = 0; i < 2; i++) {
			XYTaskDataset drawn = (XYTaskDataset) viewer.jfreechart[i].getXYPlot().getDataset();
			assertEquals(1, drawn.getSeriesCount());
			assertSame(viewer.tsCollection.getSeries(i), drawn.getTasks().getSeries(0));
		}
		XYTaskDataset b = (XYTaskDataset) viewer.jfreechart[1].getXYPlot().getDataset();
		// Task times are read on the Y axis: B runs from 50 to 90.
		assertEquals(50, b.getStartYValue(0, 0), 0);
		assertEquals(90, b.getEndYValue(0, 0), 0);

		// As page 2 began at 120000 above, page 1 is expected to start the view at 60000.
		viewer.startField.setText("1");
		viewer.plotButton.doClick();
		viewer.zoomin_btn.doClick();
		assertEquals(60000, viewer.scrollBar.getMinimum());
		assertEquals(60000, viewer.dateaxis[0].getLowerBound(), 1e-6);
	}

	/**
	 * The timeout makes a hang on bad input fail the test instead of stalling the run.
	 */
	@Test(timeout = 20000)
	public void badRowsEmptyLogsAndBadPageNumbersChangeNothing() throws Exception {
		// Blank rows, rows missing the flag, rows with a non-numeric time and rows naming an
		// unknown node must all be skipped, so A is closed only at 40.
		String log = Fixtures.log("A,B", "10, A, 1", "", "20, A", "x, A, 0", "30, C, 0", "40, A, 0");
		SchedulingOfflineViewer viewer = new SchedulingOfflineViewer(log, "offline");
		TaskSeries a = viewer.tsCollection.getSeries("A");
		assertEquals(1, a.getItemCount());
		assertSpan(10, 40, a, 0);
		// B has no valid row, so its series stays empty.
		assertEquals(0, viewer.tsCollection.getSeries("B").getItemCount());
		viewer.startField.setText("0");
		viewer.plotButton.doClick();
		assertSpan(10, 40, a, 0);

		CollapsedSchedulingOfflineViewer collapsed = new CollapsedSchedulingOfflineViewer(log, "collapsed");
		assertSpan(10, 40, collapsed.tsCollection.getSeries("A"), 0);
		collapsed.startField.setText("0");
		collapsed.plotButton.doClick();
		assertSpan(10, 40, collapsed.tsCollection.getSeries("A"), 0);

		// A log with no header line yields no nodes instead of failing.
		assertEquals(0, new SchedulingOfflineViewer(Fixtures.log(), "empty").nNodes);
		assertEquals(0, new CollapsedSchedulingOfflineViewer(Fixtures.log(), "empty").nNodes);

		String live = Fixtures.log("A,B");
		SchedulingOfflineViewer liveViewer = new SchedulingOfflineViewer(live, "live");
		SchedulingOfflineViewer.DataGenerator generator = liveViewer.new DataGenerator(20, live);
		// The live generator must skip the same bad rows; two ticks reach A's close at 40.
		Fixtures.append(live, "10, A, 1", "20, A", "x, A, 0", "30, C, 0", "40, A, 0");
		generator.actionPerformed(null);
		generator.actionPerformed(null);
		assertSpan(10, 40, liveViewer.tsCollection.getSeries("A"), 0);

		// Page text that is not a number, or is empty, must leave the loaded tasks unchanged.
		viewer.startField.setText("one");
		viewer.plotButton.doClick();
		assertSpan(10, 40, a, 0);
		collapsed.startField.setText("");
		collapsed.plotButton.doClick();
		assertSpan(10, 40, collapsed.tsCollection.getSeries("A"), 0);
	}
}
