/*
 * Loads a comma-separated activity log into one task series per node and draws it as horizontal
 * bars on a millisecond time axis, with zoom buttons, a scroll bar and a window selector. The
 * first line lists node names; each later row holds a time, a node name and a flag, where "1"
 * opens a zero-length task and any other flag closes that node's latest task at that time. The
 * constructor loads window 0 (0 to maximum ms), the Plot button clears the series and reloads a
 * chosen window, and DataGenerator can add rows on timer ticks. Scroll values are hundredths of
 * the current interval; the adjustment listener turns them into date-axis bounds, and both zoom
 * handlers rescale the scroll range while keeping the thumb's relative place. The fields interval,
 * loc, adjustment and end are shared by all these listeners.
 */
package ixdazo.jfreechart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.gantt.XYTaskDataset;

public class SchedulingOfflineViewer extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Visible time span in ms; starting from 200, zoomin and zoomout keep it on steps between 20
	 * and 5000.
	 */
	double interval = 200.0;
	/**
	 * Time of the last row applied; the scroll range is derived from it after loading and on
	 * generator ticks.
	 */
	public double end = 0.0;
	int nNodes = 0;
	/**
	 * Last scroll value seen by the adjustment listener; the zoom handlers read it to keep the
	 * thumb's relative place.
	 */
	int adjustment = 0;
	/**
	 * Window length in ms: window k covers k*maximum to (k+1)*maximum, e.g. window 2 covers 120000
	 * to 180000.
	 */
	private int maximum = 60000;
	/**
	 * Index of the loaded window; the constructor loads window 0 and Plot sets it to the chosen
	 * start.
	 */
	private int loc = 0;
	final String path;
	
	public BufferedReader axisReader;
	
	JFreeChart jfreechart;
	TaskSeriesCollection tsCollection = new TaskSeriesCollection();
	/**
	 * One series per header name, in header order; the loaders find them through tsCollection by
	 * name.
	 */
	TaskSeries[] ts;
	String[] axises;
	DateAxis dateaxis;
	
	JButton zoomin_btn = new JButton("Zoom in");
	JButton zoomout_btn = new JButton("Zoom out");
	JButton plotButton = new JButton("Plot");
	JTextField startField = new JTextField("0");
	JTextField endField = new JTextField("1");
	JTextArea waveText = new JTextArea("~");
	JLabel interval_label = new JLabel("Interval :  200.0 ms");
	JScrollBar scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
	

	public SchedulingOfflineViewer(String pathInput, String title) {
		super(new BorderLayout());
		path = pathInput;
		
		// Reads the log file at path
		try {			
			axisReader = new BufferedReader(new FileReader(path));
			String value;
			if ((value = axisReader.readLine()) == null) value = "";	// The first line holds the names of the nodes; an empty file has none
			StringTokenizer st = new StringTokenizer(value, ",");
			
			// A header with no names makes the constructor return before the chart and controls
			// are built.
			if (st.countTokens() <= 0) {
				System.out.println("Error! internal.log has no informations about NODES");
				axisReader.close();
				return;
			}
			
			nNodes = st.countTokens();
			axises = new String[nNodes];
			
			for (int i = 0; i < nNodes; i++)
				axises[i] = st.nextToken().trim();
			
			ts = new TaskSeries[nNodes];
			
			for (int i = 0; i < nNodes; i++)
				ts[i] = new TaskSeries(axises[i]);
			
			for (int i = 0; i < nNodes; i++)
				tsCollection.add(ts[i]);
			
			while ((value = axisReader.readLine()) != null) {
				st = new StringTokenizer(value, ",");
				
				if (st.countTokens() < 3) continue;
				
				String[] tokens = new String[st.countTokens()];
				
				for (int i = 0; i < tokens.length; i++) {
					tokens[i] = st.nextToken().trim();
				}				
				
				if (!isStringLong(tokens[0])) continue;
				long time = Long.parseLong(tokens[0]); // 1 st column
				
				// Reading stops at the first row past the end of the window, so rows after it are
				// not read even if their times are earlier.
				if (time > maximum + loc * maximum) break;
				
				String nodename = tokens[1];	// 2 nd column
				// Any third field other than exactly "1" counts as the end of activity.
				boolean active = tokens[2].equals("1");	// 3 rd column
				TaskSeries ts = tsCollection.getSeries(nodename);
				if(ts == null)continue;
				
				// E.g. rows 100,A,1 then 350,A,0 give node A one bar from 100 to 350 ms; an end
				// row with no task yet gives a zero-length task at its time.
				if (active) {
					ts.add(new Task("data", new CpsDuration(time, time)));
				} else if(ts.getItemCount() > 0){
					Task task = ts.get(ts.getItemCount()-1);
					CpsDuration duration = (CpsDuration)task.getDuration();
					duration.end = time;
					task.setDuration(duration);
				} else {
					ts.add(new Task("data", new CpsDuration(time, time)));
				}
				end = time;
				
			}
			// E.g. end 30000 ms at interval 200 gives a maximum of 15000, 100 units per interval.
			scrollBar.setMaximum((int)(end / interval * 100.));
			axisReader.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// JFreeChart (X : resource, Y : time)
		jfreechart = ChartFactory.createXYBarChart(title, "Resource", false, "Timing", new XYTaskDataset(tsCollection), 
				PlotOrientation.HORIZONTAL, true, false, false);
		// The chart is built from whatever was loaded, even when reading failed with an exception.
		XYPlot xyPlot = (XYPlot) jfreechart.getPlot();
		
		// The domain axis shows series index i as node name axises[i], matching the order the
		// series were added.
		SymbolAxis symbolAxis = new SymbolAxis("", axises);
		xyPlot.setDomainAxis(symbolAxis);
		
		XYBarRenderer barRenderer = (XYBarRenderer)xyPlot.getRenderer();
		// Bars run from each task's start to its end instead of from zero.
		barRenderer.setUseYInterval(true);
		
		dateaxis =  new DateAxis("Time");
		dateaxis.setDateFormatOverride(new SimpleDateFormat("mm:ss.SSS", Locale.getDefault()));
		
		xyPlot.setRangeAxis(this.dateaxis);
		dateaxis.setLowerBound(0.);

		// The first view is 0 to 200 ms.
		dateaxis.setUpperBound(dateaxis.getLowerBound()+this.interval);
		
		ChartUtilities.applyCurrentTheme(jfreechart);
		symbolAxis.setInverted(true);
		symbolAxis.setVisible(false);
		symbolAxis.setAxisLineVisible(true);
		symbolAxis.setGridBandsVisible(true);
		
	    JPanel northpanel = new JPanel(false);
	    northpanel.add(this.zoomin_btn);
	    northpanel.add(this.zoomout_btn);
	    northpanel.add(interval_label);
	    // These texts do not parse as integers, so Plot does nothing until a number is typed into
	    // the start field.
	    startField.setText("-----0");
	    northpanel.add(startField);
	    
	    waveText.setBackground(new Color(0, 0, 0, 0));
	    northpanel.add(waveText);
	    endField.setText("-----1");
	    northpanel.add(endField);
	    northpanel.add(plotButton);	    
	    add("North", northpanel);
	    
	    ChartPanel chartPanel = new ChartPanel(jfreechart, false);
	    chartPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(4, 4, 4, 4),
                BorderFactory.createLineBorder(Color.black)));	    
	    add("Center", chartPanel);
	    
	    JPanel scrollPanel = new JPanel();
		scrollPanel.setLayout(new BorderLayout());
		scrollPanel.add(scrollBar, BorderLayout.SOUTH);
		add("South", scrollPanel);
		
		// Keeps the end field one above the number typed into the start field
		startField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent arg0) {}

			@Override
			public void keyReleased(KeyEvent arg0) {
				JTextField textField = (JTextField)arg0.getSource();
				String text = textField.getText();
				
				try {
					if (text.length() == 0) {
						endField.setText("");
					} else {
						// E.g. typing 12 sets the end field to 13; text that is not an integer
						// leaves the end field unchanged.
						int i = Integer.parseInt(text) + 1;
						endField.setText(Integer.toString(i));
					}
					
				} catch (NumberFormatException e) {
				}
				
			}

			@Override
			public void keyPressed(KeyEvent arg0) {}
			
		});
		
		// Keeps the start field one below the number typed into the end field
		endField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent arg0) {
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
				JTextField textField = (JTextField)arg0.getSource();
				String text = textField.getText();
				
				try {
					if (text.length() == 0) {
						startField.setText("");
					} else {
						startField.setText( Integer.toString( (Integer.parseInt(text) - 1)) );
					}
				} catch (NumberFormatException e) {
				}
			}

			@Override
			public void keyPressed(KeyEvent arg0) { }
			
		});
		
		//plot button
		plotButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				
				try {
					// The reader is reopened so each plot reads the log from its first line.
					axisReader.close();
					axisReader = new BufferedReader(new FileReader(path));
						
					// A non-integer start throws here, before the series are cleared, so the chart
					// keeps its current data.
					int start = Integer.parseInt(startField.getText());
					
					for(int i = 0; i < nNodes; i++) {
						ts[i].removeAll();
					}
					// Skips the header line of node names.
					axisReader.readLine();
					String read = axisReader.readLine();
					
					while(read != null)
					{
						StringTokenizer tokenizer = new StringTokenizer(read,",");
						
						String[] tokens = new String[tokenizer.countTokens()];

						for(int i = 0; i < tokens.length; i++)
							tokens[i] = tokenizer.nextToken().trim();
						
						// Rows that loading skips (fewer than three fields, no whole-number time)
						// and rows before window number start are skipped; the window covers
						// start*maximum to (start+1)*maximum ms, e.g. start 2 gives 120000 to
						// 180000.
						if(tokens.length < 3 || !isStringLong(tokens[0]) || Long.parseLong(tokens[0]) < (maximum * start) ) {
							read = axisReader.readLine();
							continue;
						}
						
						long time = Long.parseLong(tokens[0]);
						
						if(time > (maximum + start * maximum)) break;
						
						String nodename = tokens[1];
						boolean active = tokens[2].equals("1");
						
						TaskSeries ts = tsCollection.getSeries(nodename);
						if(ts == null) {
							read = axisReader.readLine();
							continue;
						}
						
						if (active) {
							ts.add(new Task("data", new CpsDuration(time, time)));
						} else if(ts.getItemCount() > 0){
							Task task = ts.get(ts.getItemCount()-1);
							CpsDuration duration = (CpsDuration)task.getDuration();
							duration.end = time;
							task.setDuration(duration);
						} else {
							// An end row with no open task in this window starts its bar at the
							// window start, e.g. start 1 and row 61500,A,0 give a bar from 60000
							// to 61500.
							ts.add(new Task("data", 
								new CpsDuration(start * maximum, time)));
						}
						
						end = time;
						read = axisReader.readLine();
					}
					
					loc = start;
					// E.g. start 1 at interval 200 gives a range of 30000 to 60000; setting the
					// value to the minimum moves the axis to 60000 ms.
					scrollBar.setMaximum( (int)(maximum * (start+1) / interval * 100.));
					scrollBar.setMinimum( (int)(maximum * start / interval * 100.));
					scrollBar.setValue(scrollBar.getMinimum());
				} catch (NumberFormatException e) {
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Zoom in button listener
		zoomin_btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				interval = zoomin(interval);
				// Sets the span to the new interval at once; setting the scroll value below resets
				// both bounds again.
				dateaxis.setLowerBound(dateaxis.getUpperBound() - interval);
				interval_label.setText("Interval : " + interval + "ms");
				
				double oldMax = scrollBar.getMaximum();
				double oldAdjustment = adjustment;	// range changes below can move the thumb
				// A smaller interval raises both bounds, so the maximum is raised first to keep it
				// above the new minimum.
				scrollBar.setMaximum( (int)(maximum * (loc+1) / interval * 100.));
				scrollBar.setMinimum( (int)(maximum * loc / interval * 100.));
				// The range stays the plotted window's, and the thumb keeps its time as the range
				// changes with the interval.
				scrollBar.setValue((int)(oldAdjustment / oldMax * scrollBar.getMaximum()));								
			}
		});
		
		// Zoom out button listener
		zoomout_btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				interval = zoomout(interval);
				// Keeps the upper bound and widens downward by the new interval until the scroll
				// value is set.
				dateaxis.setLowerBound(dateaxis.getUpperBound() - interval);
				interval_label.setText("Interval : " + interval + "ms");
				
				double oldMax = scrollBar.getMaximum();
				double oldAdjustment = adjustment;	// range changes below can move the thumb
				// The range shrinks, so its minimum moves first.
				scrollBar.setMinimum( (int)(maximum * loc / interval * 100.));
				scrollBar.setMaximum( (int)(maximum * (loc+1) / interval * 100.));
				scrollBar.setValue((int)(oldAdjustment / oldMax * scrollBar.getMaximum()));												
			}
		});
		
		AdjustmentListener adjustmentListener = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
            	adjustment = adjustmentEvent.getValue();
            	// E.g. value 500 at interval 200 shows 1000 to 1200 ms.
            	dateaxis.setLowerBound(adjustment * interval / 100.);
            	dateaxis.setUpperBound(dateaxis.getLowerBound() + interval);
            }
        };
        scrollBar.addAdjustmentListener(adjustmentListener);
	}

	/**
	 * Swing timer that listens to itself and on each tick reads rows added to the log since its
	 * last read, through its own file handle.
	 */
	public class DataGenerator extends Timer implements ActionListener {
		private static final long serialVersionUID = 1L;

		public RandomAccessFile dataReader;	/* Closed by CloseFileReader */
		private String value;
		/**
		 * Per-series cap on tasks before the oldest task is reused.
		 */
		private int maximumTasks = 10000;

		public DataGenerator(int interval, String path) {
			super(interval, null);

			try {
				File file = new File(path);
				dataReader = new RandomAccessFile(file, "r");

				// Skips the header line of node names. If the log cannot be opened, dataReader
				// stays null and the ticks read nothing.
				dataReader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}

			this.addActionListener(this);
		}

		/**
		 * Must be called by the owner, since the timer never closes the file itself; it throws if
		 * the file was never opened.
		 */
		public void CloseFileReader() {
			try {
				dataReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (dataReader == null) return;
			try {
				// Reads until the end of the file or until one task is added, so later rows wait
				// for the next tick.
				while ((value = dataReader.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(value, ",");
					if (st.countTokens() < 3) continue; // skips if there is no data to analyze
					String[] tokens = new String[st.countTokens()];

					for (int i = 0; i < tokens.length; i++)
						tokens[i] = st.nextToken().trim();

					if (isStringLong(tokens[0])) {
						long time = Long.parseLong(tokens[0]);
						String nodename = tokens[1];
						boolean active = tokens[2].equals("1");

						TaskSeries ts = tsCollection.getSeries(nodename);
						if(ts == null)continue;

						if (active) {
							int count = ts.getItemCount();
							if (count < maximumTasks) {
								ts.add(new Task("data", new CpsDuration(time, time)));
								// This return skips the end and scroll-range update below for the
								// added task.
								return;
							} else {
								// Reuses the oldest task once the series is full
								Task task = ts.get(0);
								ts.remove(task);
								CpsDuration duration = (CpsDuration) task.getDuration();

								duration.end = time;
								// The reused task is moved to the end of the series with a fresh
								// zero-length span, so each series holds at most maximumTasks.
								duration.start = time;
								task.setDuration(duration);

								ts.add(task);
							}
						} else if (ts.getItemCount() > 0) {
							// The latest task is closed at this time, the same rule as in loading.
							Task task = ts.get(ts.getItemCount() - 1);
							CpsDuration duration = (CpsDuration) task.getDuration();

							duration.end = time;
							task.setDuration(duration);
						} else {
							ts.add(new Task("data", new CpsDuration(time, time)));
						}

						end = time;
						// Widens the scroll range as new data arrives, at 100 units per interval.
						scrollBar.setMaximum( (int)(end/interval * 100.));
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public double zoomin(double input) {
		// Steps down by 20 at or below 100, by 100 up to 500 and by 500 up to 5000, e.g. 200 goes
		// to 100 and 100 to 80; values above 5000 are returned unchanged.
		if (input <= 20.) return 20.;
		else if (input <= 100.) return input - 20.;
		else if (input <= 500.) return input - 100.;
		else if (input <= 5000.) return input - 500.;
		else return input;
	}
	
	public double zoomout(double input) {
		// Steps up by the same amounts, e.g. 200 goes to 300 and 500 to 1000; 5000 or more becomes
		// 5000.
		if (input >= 5000.) return 5000.;
		else if (input >= 500.) return input + 500.;
		else if (input >= 100.) return input + 100.;
		else if (input >= 20.) return input + 20.;
		else return input;
	}
	
	/**
	 * True only when the text parses as a long, so "", "12.5" and numbers beyond the long range
	 * are rejected.
	 */
	public static boolean isStringLong(String s) {
        try { Long.parseLong(s); } 
        catch(NumberFormatException e) {return false;} 
        return true;
    }
}
