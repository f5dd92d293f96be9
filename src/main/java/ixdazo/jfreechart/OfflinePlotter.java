package ixdazo.jfreechart;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * A panel that plots one or more time series read completely from a log file as a line chart.
 * 
 */
public class OfflinePlotter extends JPanel {

	/** For potential serialization. */
	private static final long serialVersionUID = 1L;
	
    /** The data, is assumed to be related as time stamps in seconds and data in the range of plus and minus infinity */
	private XYSeries[] data;
	
	/**
	 * This axis is public so that MultiplePlotterOfflineViewer can set its bounds directly for
	 * scrolling.
	 */
	public NumberAxis domain;
	
	/** 
	 * A general twodimensional data plotter that simplifies the use of jfreechart. It is assumed that the 
	 * DateSize number of XYSeries yields on time scale in seconds.
	 * @param title the panel name
	 * @param rangeLabel the label for the y axis
	 * @param rangeUnit the unit of the y axis
	 * @param lineColor the color of the curve
	 * @param rangeMin the minimun value of the y axis
	 * @param rangeMax the maximun value of the y axis
	 * @param domainMax the width of the visible time range of the x axis
	 * @param chartPanelWidth the width of the panel
	 * @param chartPanelHeight the height of the panel
	 * @param dataSize the number of curves to be plotted
	 * @param dataName the name of each data curve
	 * @param strokeWidth the width of the lines
	 * @param minorRangeTick the tick unit of the y axis, or 0 for automatic selection
	 */
	public OfflinePlotter(String title, String rangeLabel, String rangeUnit, Paint lineColor, Double rangeMin, Double rangeMax, 
			Double domainMax, int chartPanelWidth, int chartPanelHeight, int dataSize, String[] dataName, Float strokeWidth, Double minorRangeTick) {
        super(new BorderLayout());
     
        domain = new NumberAxis("Time (sec)");
        
        // dataName must hold at least dataSize names, or the loop throws
        // ArrayIndexOutOfBoundsException.
        data = new XYSeries[dataSize];
        XYSeriesCollection dataset = new XYSeriesCollection();
        for (int i = 0; i < dataSize; i++) {
        	data[i] = new XYSeries(dataName[i]);
        	dataset.addSeries(data[i]);
        } 
       
        NumberAxis range = new NumberAxis(rangeLabel + " (" + rangeUnit + ")");
        
        domain.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 12));
        range.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 12));
        domain.setLabelFont(new Font("SansSerif", Font.PLAIN, 14));
        range.setLabelFont(new Font("SansSerif", Font.PLAIN, 14));
        
        // Lines are drawn and shapes are not, so each observation appears only as a point on a
        // connected curve.
        XYItemRenderer renderer = new XYLineAndShapeRenderer(true, false);
        // Only series 0 gets lineColor; the other series keep the renderer's default paints.
        renderer.setSeriesPaint(0, lineColor);
        BasicStroke stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
        renderer.setBaseStroke(stroke);
        // The same stroke is set per series because a per-series stroke takes precedence over the
        // base stroke.
        for (int i = 0; i < dataSize; i++) {
        	renderer.setSeriesStroke(i, stroke);
        }
        XYPlot plot = new XYPlot(dataset, domain, range, renderer);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.black);
        plot.setRangeGridlinePaint(Color.black);
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        
        domain.setAutoRange(true);
        domain.setLowerMargin(0.0);
        domain.setUpperMargin(0.0);
        domain.setTickLabelsVisible(true);
        // The fixed auto range shows the last domainMax seconds until a caller sets explicit
        // bounds, which turns auto range off.
        domain.setFixedAutoRange(domainMax);
              
        range.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        range.setLowerBound(rangeMin);
        range.setUpperBound(rangeMax);
        // minorRangeTick is unboxed here, so a null value throws NullPointerException; 0 keeps
        // automatic integer tick selection.
        if(minorRangeTick != 0){
        	range.setAutoTickUnitSelection(false);
        	range.setTickUnit(new NumberTickUnit(minorRangeTick));
        }
        
        Font titleFont = new Font("SansSerif", Font.BOLD, 24);
        boolean createLegend = true;
        JFreeChart chart = new JFreeChart(title, titleFont, plot, createLegend);
        chart.setBackgroundPaint(Color.white);
        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(chartPanelWidth, chartPanelHeight));
        
        chartPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(4, 4, 4, 4),
                BorderFactory.createLineBorder(Color.black)
            )
        );

        add(chartPanel);
    }

    /**
	 * Adds a new pair of data point to a specific serie 
	 * 
	 * @param index the serie index
	 * @param x the timestamp in seconds
	 * @param y the value in the range of plus and minus infinity
	 */
    private void addDataObservation(int index, double x, double y) {
    	// Under XYSeries defaults points are kept sorted by x, and a repeated time stamp adds
    	// another point rather than replacing the old one.
    	data[index].add(x, y);
    }
        
    /** 
     * A timer that reads data points from a log file  
     */
    public class DataGenerator extends Timer implements ActionListener {

        /** For potential serialization. */
    	private static final long serialVersionUID = 1L;
        
       	private BufferedReader dataReader;
    	private String line;
    	private String[] value;
    	private String time;
    	
		/**
         * Creates a new text files reading data generator.
		 * @param millis the delay in millis for new time stamps
		 * @param pathToLogFile the log file to read from
         */
        public DataGenerator(int millis, String pathToLogFile){
            // The listener is passed as null and added after construction because this object
            // cannot be passed to its own super constructor.
            super(millis, null);
        	try{
    	    	// If the file is missing the error is only printed, dataReader stays null, and
    	    	// the ticks read nothing.
    	    	dataReader = new BufferedReader(new FileReader(pathToLogFile));
    	    	value = new String[data.length];
    	    } catch (FileNotFoundException e) {
    			e.printStackTrace();
    		}
            addActionListener(this);
        }
        
        /**
         * Must not be called if opening the file failed, because dataReader is then null.
         */
        public void CloseFileReader() {
        	try{
        		dataReader.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
        }
        
        /**
         * Reads all currently available lines from the log file and adds them to the series.
         * 
         * @param e  the action event.
         */
        public void actionPerformed(ActionEvent e){
	    	if(dataReader==null) return;
	    	try{
	        	// There is no padding when the file has no new lines, so the timer keeps running
	        	// and each later tick only checks for new lines.
	        	while( (line=dataReader.readLine())!=null){
	    	    	StringTokenizer token = new StringTokenizer(line);
	    	    	// A blank line leaves time unchanged, so a following value would reuse the
	    	    	// previous time stamp.
	    	    	if(token.hasMoreTokens()) { 
	    	    		time = token.nextToken(); 
	    	    	}
	    	    	for(int i=0; i < data.length; i++){
	    	    		// A line with fewer values than series updates only the leading series,
	    	    		// and a non-numeric token throws NumberFormatException, which is not
	    	    		// caught here.
	    	    		if(token.hasMoreTokens()){
	    	    			value[i] = token.nextToken();
	    	    	    	addDataObservation(i, Double.parseDouble(time), Double.parseDouble(value[i]));
	    	    		}
	    	   		}
	        	} 
	       		} catch (IOException e1) {
	       			e1.printStackTrace();
       		} 
       	}
   }
}
