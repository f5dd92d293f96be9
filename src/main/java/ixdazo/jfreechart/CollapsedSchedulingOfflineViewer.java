/*
 * Loads a comma-separated activity log and draws, for each node named on its first line, a
 * horizontal bar chart of that node's active periods. The charts sit on separate layers of this
 * pane with equal bounds, so they overlap on one "Collapsed" row. Each later record holds a time,
 * a node name and a flag: a flag of 1 opens a bar, and any other flag stretches the node's last
 * bar to that time. Records are read one 60000 ms page at a time, page 0 at load and then whatever
 * page Plot asks for. The scroll bar and zoom buttons share interval and adjustment, and move
 * every chart's time axis together.
 */
package ixdazo.jfreechart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jfree.chart.ChartColor;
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

public class CollapsedSchedulingOfflineViewer extends JLayeredPane {
	private static final long serialVersionUID = 1L;
	/**
	 * Width in ms of the visible time window. The scroll bar counts in hundredths of it, so value
	 * v shows v*interval/100 up to that plus interval.
	 */
	double interval = 200.0;
	/**
	 * Time of the last record applied to a known node; after loading it sets the scroll bar's
	 * range.
	 */
	public double end = 0.0;
	int nNodes=0;
	/**
	 * Last value seen by the scroll bar listener, which the zoom handlers rescale.
	 */
	int adjustment=0;
	/**
	 * Length of one page of log time; page n spans n*maximum to (n+1)*maximum.
	 */
	private int maximum = 60000;
	/**
	 * Index of the page last loaded. It is 0 until Plot succeeds.
	 */
	private int loc = 0;
	final String path;
	public BufferedReader axisReader;
	/**
	 * One chart per node, indexed like axises and ts. Index 0 carries the title and a half-opaque
	 * background.
	 */
	JFreeChart[] jfreechart;
	/**
	 * Holds every node's series, looked up by name while reading records and by index when the
	 * per-node collections are built.
	 */
	TaskSeriesCollection tsCollection = new TaskSeriesCollection();
	TaskSeriesCollection[] collections;
	TaskSeries[] ts;
	String[] axises;
	
	/**
	 * Per-node time axes. Every handler gives all of them the same bounds so the layers stay
	 * aligned.
	 */
	DateAxis[] dateaxis;
	JButton zoomin_btn = new JButton("Zoom in");
	JButton zoomout_btn = new JButton("Zoom out");
	JButton plotButton = new JButton("Plot");
	JTextField startField = new JTextField("0");
	JTextField endField = new JTextField("1");
	JTextArea waveText = new JTextArea("~");
	JLabel interval_label = new JLabel("Interval : 200.0 ms");
	JScrollBar scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
	/**
	 * Reads page 0 of the log, builds the charts and controls, then wires the listeners. If the
	 * first line lists no names, it returns before any chart or control is added. If the file
	 * cannot be opened, nNodes stays 0 and only the controls appear.
	 */
	public CollapsedSchedulingOfflineViewer(String pathInput, String title) 
	{
		this.setOpaque(false);
		this.setBackground(new Color(255,255,255,0));
		
		path = pathInput;
		try 
		{
			String value;
			axisReader = new BufferedReader(new FileReader(path));
			
			// Get names
			if((value=axisReader.readLine())==null)
				value="";
			// The first line is a comma-separated list of node names, and its order fixes the
			// series index, colour and layer of each node. An empty file has none.
			StringTokenizer st = new StringTokenizer(value,",");
			if(st.countTokens()<=0)
			{
				System.out.println("Error! internal.log has no informations about NODES");
				axisReader.close();
				return;
			}
			nNodes=st.countTokens();
			axises = new String[nNodes];
			for(int i=0;i<nNodes;i++)
			{
				axises[i] = st.nextToken().trim();
			}
			ts = new TaskSeries[nNodes];
			jfreechart = new JFreeChart[nNodes];
			collections = new TaskSeriesCollection[nNodes];
			dateaxis = new DateAxis[nNodes];
			
			for(int i=0;i<nNodes;i++) {
				ts[i]= new TaskSeries(axises[i]);
			}
			for(int i=0;i<nNodes;i++)
				tsCollection.add(ts[i]);					
			
			while((value=axisReader.readLine()) !=null) 
			{
				//Get informations
				st = new StringTokenizer(value,",");
				// Lines with fewer than three fields, such as blank lines, are skipped rather than
				// ending the read.
				if(st.countTokens()<3)
					continue;
				String[] tokens = new String[st.countTokens()]; 
				for(int i=0;i<tokens.length;i++) {
					tokens[i] = st.nextToken().trim();				
				}
				// A first field that is not a whole number skips the line, so the parseLong below
				// cannot throw.
				if(!isStringLong(tokens[0]))
					continue;
				long time = Long.parseLong(tokens[0]);
				// With loc at 0 this stops at the first record later than 60000, so no line after
				// it is read even if its time is smaller.
				if(time > (maximum+loc*maximum))
					break;
				String nodename = tokens[1];
				boolean active = tokens[2].equals("1");
				
				// A name not listed on the first line gives null here, and the record is dropped.
				TaskSeries ts = tsCollection.getSeries(nodename);
				if(ts==null) {
					continue;
				}
				else {
					// An active record starts a zero-length bar at its time, and the next inactive
					// record for that node sets its end. For example, "100,a,1" then "250,a,0"
					// give one bar for a from 100 to 250.
					if(active) {
						ts.add(new Task("data", new CpsDuration(time, time)));
					}
					else {
						// An inactive record with no earlier bar stores a zero-length bar at its
						// own time. A further inactive record moves the end of the last bar again.
						if(ts.getItemCount()>0) {
							Task task = ts.get(ts.getItemCount()-1);
							CpsDuration duration = (CpsDuration)task.getDuration();
							duration.end = time;
							task.setDuration(duration);
						}
						else
							ts.add(new Task("data", new CpsDuration(time, time)));
						
					}
					end = time;
				}
			}
			// Each scroll unit is interval/100 ms, so with end 60000 and interval 200 the bar's
			// maximum is 30000.
			scrollBar.setMaximum((int)(end/interval*100));
			axisReader.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		// The palette is indexed by node number, giving each layer its own bar colour.
		Paint[] paint = ChartColor.createDefaultPaintArray();
		
		// Create Legend
		JFreeChart legendChart = ChartFactory.createXYBarChart(
        	        "", "",
        	        false, "",
        	        new XYTaskDataset(tsCollection),
        	        PlotOrientation.HORIZONTAL,
        	        true, false, false);
		
		// Each node gets a collection holding only its own series, so each chart's renderer
		// colours series 0 and paint[i] can be set per chart.
		for(int i=0;i<nNodes;i++) {
			collections[i] = new TaskSeriesCollection();
			collections[i].add(tsCollection.getSeries(i));
			
			String tmpTitle = " ";
			if(i==0)
				tmpTitle = title;
			jfreechart[i] = ChartFactory.createXYBarChart(
	    	        tmpTitle,
	    	        "Resource",
	    	        false, 
	    	        "Timing",
	    	        new XYTaskDataset(collections[i]),
					PlotOrientation.HORIZONTAL,
					false, false, false);
			ChartUtilities.applyCurrentTheme(jfreechart[i]);
			// The legend of the chart built over the combined dataset lists every node, and each
			// chart shows it.
			jfreechart[i].addLegend(legendChart.getLegend());
			if(i==0)
				jfreechart[i].setBackgroundPaint(new Color(255,255,255,100));
			else
				jfreechart[i].setBackgroundPaint(new Color(255,255,255,0));
			XYPlot xyPlot = (XYPlot)jfreechart[i].getPlot();
			if(i!=0) {
				xyPlot.setBackgroundPaint(new Color(255,255,255,0));
				xyPlot.setBackgroundImageAlpha(0f);
			}
			// A single symbol puts every bar on the same row, which the stacked layers turn into
			// one collapsed band. Only layer 0 shows grid bands and an axis line.
			SymbolAxis symbolAxis = new SymbolAxis("" , new String[] {"Collapsed"});
			if(i==0) {
				symbolAxis.setGridBandsVisible(true);
				symbolAxis.setAxisLineVisible(true);
			}
			else {
				symbolAxis.setGridBandsVisible(false);
				symbolAxis.setAxisLineVisible(false);
			}
			xyPlot.setDomainAxis(symbolAxis);
			symbolAxis.setVisible(false);
			XYBarRenderer barRenderer = (XYBarRenderer)xyPlot.getRenderer();
			// Bars span each task's start and end rather than a fixed width.
			barRenderer.setUseYInterval(true);
			barRenderer.setSeriesPaint(0, paint[i]);
						
			dateaxis[i] = new DateAxis("Time");
			dateaxis[i].setLabelFont(new Font("Tahoma", Font.BOLD, 14));
			dateaxis[i].setTickLabelFont(new Font("Tahoma", Font.PLAIN, 12));
			// Tick labels show minutes, seconds and milliseconds of the bar times.
			dateaxis[i].setDateFormatOverride(new SimpleDateFormat("mm:ss.SSS", Locale.getDefault()));
			xyPlot.setRangeAxis(dateaxis[i]);
			dateaxis[i].setLowerBound(0.0);
			// The initial window runs from 0 to interval ms, which matches scroll value 0.
			dateaxis[i].setUpperBound(dateaxis[i].getLowerBound()+interval);
		}
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		ChartPanel[] chartPanel = new ChartPanel[nNodes];
		// Each panel goes on layer i with identical bounds, and higher layers draw over lower
		// ones. Layer 0, the only one with a painted background, therefore sits at the back, and
		// the others show through to it.
		for(int i=nNodes-1;i>=0;i--) {
			chartPanel[i] = new ChartPanel(jfreechart[i], false);
			chartPanel[i].setBorder(
					BorderFactory.createCompoundBorder(
							BorderFactory.createEmptyBorder(4, 4, 4, 4),
							BorderFactory.createLineBorder(Color.black))
							);
			if(i!=0) {
				chartPanel[i].setOpaque(false);
				chartPanel[i].setBackground(new Color(255,255,255,0));
			}
			else {
				chartPanel[i].setOpaque(true);
				chartPanel[i].setBackground(new Color(255,255,255,100));
			}
			
			chartPanel[i].setBounds(0, 40, 584, 250);
			this.add(chartPanel[i], new Integer(i));
		}

		zoomin_btn.setBounds(20,10,90,25);
		this.add(zoomin_btn);
		zoomout_btn.setBounds(120,10,90,25);
		this.add(zoomout_btn);
		interval_label.setBounds(220, 10, 120, 25);
		this.add(interval_label);
		startField.setBounds(350, 10, 50, 25);
		startField.setText("0");
		this.add(startField);
		waveText.setBackground(new Color(255,255,255,0));
		waveText.setBounds(410, 10, 15, 25);
		this.add(waveText);
		endField.setBounds(435, 10, 50, 25);
		endField.setText("1");
		this.add(endField);
		plotButton.setBounds(495, 10, 75, 25);
		this.add(plotButton);
		scrollBar.setBounds(0, 290, 580, 18);
		this.add(scrollBar);
		
		//Start field key listener
		startField.addKeyListener(
			new KeyListener()
			{
				@Override
				public void keyTyped(KeyEvent arg0)
				{					
				}

				@Override
				public void keyReleased(KeyEvent arg0)
				{
					JTextField tmp = (JTextField) arg0.getSource();
					String text = tmp.getText();
					try
					{
						// Keeps the end field one page after the start, and clears it with the
						// start. Text that is not a number throws and leaves the end field unchanged.
						if(text.length() == 0)
							endField.setText("");
						else
							endField.setText(Integer.toString(Integer.parseInt(text)+1));
					}
					catch(NumberFormatException n) {
					}
				}

				@Override
				public void keyPressed(KeyEvent e)
				{
				}
			});
		
		//End field key listener
		endField.addKeyListener(
			new KeyListener()
			{
				@Override
				public void keyTyped(KeyEvent arg0)
				{					
				}

				@Override
				public void keyReleased(KeyEvent arg0)
				{
					JTextField tmp = (JTextField) arg0.getSource();
					String text = tmp.getText();
					
					if(text.length() == 0)
						startField.setText("");
					else
					{
						try
						{
							int converted = Integer.parseInt(text)-1;
							startField.setText(Integer.toString(converted));
						}
						catch(NumberFormatException n) {
						}
					}
				}

				@Override
				public void keyPressed(KeyEvent e)
				{
				}
			});
		
		plotButton.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Reloads from the file: clears every series, skips the name line and applies
					// only records of the page typed into the start field. A start field that is
					// not a number throws before any series is cleared, so Plot then changes
					// nothing.
					try {
						axisReader.close();
						// The reader was closed after loading, so a fresh one starts again at the
						// name line, which the next readLine discards.
						axisReader = new BufferedReader(new FileReader(path));
						int start = Integer.parseInt(startField.getText());

						for(int i=0;i<nNodes;i++) {
							ts[i].removeAll();
						}
						axisReader.readLine();
						String read = axisReader.readLine();
						while(read!=null) {					
							StringTokenizer tmp = new StringTokenizer(read, ",");				
							String[] parse = new String[tmp.countTokens()];				
							for (int i = 0; i < parse.length; i++)
								parse[i] = tmp.nextToken().trim(); 
					
							// Records that loading skips (fewer than three fields, no numeric
							// time) and records before the chosen page are skipped. Page n covers
							// [n*maximum, (n+1)*maximum].
							if(parse.length<3 || !isStringLong(parse[0]) || Long.parseLong(parse[0])<maximum*start) {
								read = axisReader.readLine();
								continue;
							}
							long time = Long.parseLong(parse[0]);
							// As at load, the first record past the page end stops reading.
							if(time > (maximum+start*maximum))
								break;							
					        String nodename = parse[1];
					        boolean active = parse[2].equals("1");
					        
					        TaskSeries ts = tsCollection.getSeries(nodename);
					        if(ts==null) {
								read = axisReader.readLine();
								continue;
							}
							else {
								if(active) {
									ts.add(new Task("data", new CpsDuration(time, time)));
								}
								else {
									// An inactive record with no bar yet on this page gets a bar
									// drawn from the page start, start*maximum. For example, page
									// 1 and "61500,a,0" give a bar from 60000 to 61500.
									if(ts.getItemCount()>0) {
										Task task = ts.get(ts.getItemCount()-1);
										CpsDuration duration = (CpsDuration)task.getDuration();
										duration.end = time;
										task.setDuration(duration);
									}
									else
										ts.add(new Task("data", new CpsDuration(start*maximum, time)));
									
								}
								end = time;
							}
					        read = axisReader.readLine();
							
						}
						// loc is set only after the whole page is read, and the zoom handlers then
						// scale the range of this page.
						loc = start;
						// For page 2 at interval 200 the range becomes 60000 to 90000. Setting the
						// value to its minimum then moves the axes to the page start through the
						// adjustment listener.
						scrollBar.setMaximum((int)(((start+1)*maximum)/interval*100));
						scrollBar.setMinimum((int)((start*maximum)/interval*100));
						scrollBar.setValue(scrollBar.getMinimum());
					}
					catch(NumberFormatException n) {}
					catch(Exception e) {
						e.printStackTrace();
					}
				}			
			});
			
		//Zoom in button listener
		zoomin_btn.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Keeps the upper bound and pulls the lower one in. The setValue below can
					// then recompute both bounds from the rescaled scroll position.
					interval = zoomin(interval);
					for(int i=0;i<nNodes;i++) {
						dateaxis[i].setLowerBound(dateaxis[i].getUpperBound()-interval);
					}
					interval_label.setText("Interval : "+interval + "ms");
					double oldMax = scrollBar.getMaximum();
					double oldAdjustment = adjustment;	// range changes below can move the thumb
					scrollBar.setMaximum((int)((maximum+loc*maximum)/interval*100));
					scrollBar.setMinimum((int)(loc*maximum/interval*100));
					// The range stays the plotted page's, and the view keeps its time. For
					// example, value 15000 of 30000 becomes 30000 of 60000 when the interval
					// halves from 200 to 100.
					scrollBar.setValue((int)((oldAdjustment/oldMax)*scrollBar.getMaximum()));
				}
			});
			
		//Zoom out button listener
		zoomout_btn.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					// Mirrors zoom in: keeps the upper bound and widens the window downward before
					// the scroll bar is rescaled.
					interval = zoomout(interval);
					for(int i=0;i<nNodes;i++) {
						dateaxis[i].setLowerBound(dateaxis[i].getUpperBound()-interval);
					}
					interval_label.setText("Interval : "+interval + "ms");
					double oldMax = scrollBar.getMaximum();
					double oldAdjustment = adjustment;	// range changes below can move the thumb
					// The range shrinks, so its minimum moves first.
					scrollBar.setMinimum((int)(loc*maximum/interval*100));
					scrollBar.setMaximum((int)((maximum+loc*maximum)/interval*100));
					// When the interval goes from 100 to 200, the value halves along with the
					// maximum, so the view keeps its start time.
					scrollBar.setValue((int)((oldAdjustment/oldMax)*scrollBar.getMaximum()));
				}	
			});
		
		AdjustmentListener adjustmentListener = new AdjustmentListener() {
			
			@Override
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
				// Stored so zoom can rescale it. Every axis gets the window from
				// adjustment*interval/100 for one interval; value 1500 at interval 200 shows 3000
				// to 3200 ms.
				adjustment = adjustmentEvent.getValue();
				for(int i=0;i<nNodes;i++) {
					dateaxis[i].setLowerBound(adjustment*interval/100);
					dateaxis[i].setUpperBound(dateaxis[i].getLowerBound()+interval);
				}
			}
		};
		scrollBar.addAdjustmentListener(adjustmentListener);
	}
	
	/**
	 * Steps the width down by an amount that grows with its size. Starting from 200 it gives 100,
	 * then 80, 60, 40 and 20, and any width of 20 or less gives 20. Widths above 5000 come back
	 * unchanged.
	 */
	public double zoomin(double input)
	{
		if(input <= 20.0)
			return 20.0;
		
		else if(input <= 100.0)
			return input-20.0;
		else if(input <= 500.0)
			return input-100.0;
		else if(input <= 5000.0)
			return input-500.0;
		else
			return input;
	}
	
	/**
	 * Steps the width up: 200 gives 300, 480 gives 580, and 4800 gives 5300. A width of 5000 or
	 * more gives 5000, and widths under 20 come back unchanged.
	 */
	public double zoomout(double input)
	{
		if(input >= 5000.0)
			return 5000.0;
		
		else if(input >= 500.0)
			return input+500.0;
		else if(input >= 100.0)
			return input+100.0;
		else if(input >= 20.0)
			return input+20.0;
		else
			return input;
	}
	
	/**
	 * Returns true when s parses as a signed long. Record readers use it to skip lines whose time
	 * field is not a number.
	 */
	public static boolean isStringLong(String s)
	{
	    try
	    {
	        Long.parseLong(s);
	        return true;
	    } 

		catch(NumberFormatException e)
		{
	        return false;
	    }
	}
}
