/*
 * Shows several OfflinePlotter charts in a grid, each loaded by its own log reader, and pans their
 * time axes together. Each plotter's domain axis shows a window of its own width range[i],
 * starting at range[i]*adjustment/100 + offset. The scroll bar sets adjustment, and Prev/Next
 * shift offset by 30 widths of the first plotter. All three listeners compute the bounds the same
 * way, so the scroll position and the page offset add up.
 */
package ixdazo.jfreechart;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.jfree.chart.ChartColor;
import org.jfree.chart.axis.NumberAxis;

/**
 * An MultiplePlotterOfflineViewer allows to display several OfflinePlotter at once
 */

public class MultiplePlotterOfflineViewer extends JPanel{
	
	 /** For potential serialization. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * plotters and axis are parallel arrays: axis[i] is the domain axis of plotters[i], kept so
	 * the listeners can move it.
	 */
	private OfflinePlotter[] plotters;
	private NumberAxis[] axis;
	/**
	 * Last scroll bar value, in hundredths of a window width.
	 */
	private int adjustment = 0;
	/**
	 * Window width in seconds for each plotter, copied from domainMax.
	 */
	private double[] range;
	/**
	 * Page shift in seconds, changed only in steps of range[0]*30.
	 */
	private double offset = 0;
	
	private JButton prevButton = new JButton("Prev");
    private JButton nextButton = new JButton("Next");
    private JScrollBar scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);		
	
	public MultiplePlotterOfflineViewer(String[] title, String[] rangeLabel, String[] rangeUnit, double[] rangeMin,
            double[] rangeMax, double[] domainMax, int chartPanelWidth, int chartPanelHeight,  int[] dataSize, String[][] dataName, Float strokeWidth, double[] minorRangeTick, int columnSize, String[] pathToLogFile, int plotterSize) {
		
		super(new BorderLayout());
		
		range = new double[plotterSize];
		
		for (int i= 0; i<plotterSize; i++){
			range[i] = domainMax[i];
        }
		
		JPanel northPanel = new JPanel(false);
	    northPanel.add(prevButton);
	    northPanel.add(nextButton);
		add("North", northPanel);
	    
		JPanel chartPanel = new JPanel(false);
		
		plotters = new OfflinePlotter[plotterSize];
	    axis = new NumberAxis[plotterSize];
		
		for (int i= 0; i<plotterSize; i++){
            plotters[i] = new OfflinePlotter(title[i], rangeLabel[i], rangeUnit[i], ChartColor.black, rangeMin[i], rangeMax[i], domainMax[i], chartPanelWidth, chartPanelHeight, dataSize[i], dataName[i], strokeWidth, minorRangeTick[i]);
	    	axis[i] = plotters[i].domain;
	    	// Setting explicit bounds turns auto range off, so the axis no longer follows the data
	    	// and shows the window [0, range[i]]. They are set before the reader starts, because
	    	// its ticks run on the event thread and would otherwise race this one for the range.
	    	axis[i].setLowerBound(0);
	    	axis[i].setUpperBound(range[i]);
            
            // The timer uses a 1 ms delay, and each tick reads every line then in the file, so the
            // whole log is loaded soon after start.
            OfflinePlotter.DataGenerator dg = plotters[i].new DataGenerator(1, pathToLogFile[i]);
        	
        	dg.start();    
		}
        
        // Rows are ceil(plotters/columnSize); for example, 5 plotters in 2 columns give 3 rows.
        chartPanel.setLayout(new GridLayout((int)(Math.ceil((double)plotters.length /columnSize)), columnSize));      
        for(int i = 0; i < plotterSize; i++){  
           chartPanel.add(plotters[i]); 
	    }
	    add("Center", chartPanel);
	    
	    JPanel scrollPanel = new JPanel();
	    scrollPanel.setLayout(new BorderLayout());
	    
	    scrollPanel.add(scrollBar, "South");
	    
	    add("South", scrollPanel);
	   
	    // With the default visible amount of 10, the value runs from 0 to 2900, so the scroll bar
	    // moves the window by up to 29 widths.
	    scrollBar.setMaximum(2910);
	    scrollBar.setValue(0);
	    
	    prevButton.addActionListener(new ActionListener(){
	    	public void actionPerformed(ActionEvent arg0) {
	    		// Without this check, Prev on the first page would push offset below zero.
	    		if(offset>0){
	    			offset -= range[0]*30;
	    		}
	    		
	    		for(int i = 0; i <plotters.length; i++ ){
	    			// For example, range 10, adjustment 50 and offset 300 give the window [305,
	    			// 315]. The upper bound is read back from the lower one, so the width stays
	    			// range[i].
	    			axis[i].setLowerBound(range[i]*(adjustment/100.0)+offset);
	    	    	axis[i].setUpperBound(range[i]+axis[i].getLowerBound());
	    	    }
	    	}
	    } ); 
	    
	    nextButton.addActionListener(new ActionListener(){
	    	public void actionPerformed(ActionEvent arg0) {
	    		// The step uses the first plotter's width for all plotters, so every axis shifts
	    		// by the same number of seconds.
	    		offset += range[0]*30;
	    		
	    		for(int i = 0; i <plotters.length; i++ ){
	    			axis[i].setLowerBound(range[i]*(adjustment/100.0)+offset);
	    	    	axis[i].setUpperBound(range[i]+axis[i].getLowerBound());
	    	    }   
	    	}
	    } );
	    
	    AdjustmentListener adjustmentListener = new AdjustmentListener(){
	        public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
	           // The value is stored so that later Prev/Next clicks keep the same position within
	           // the page.
	           adjustment = adjustmentEvent.getValue();
	         
	           for(int i = 0; i <plotters.length; i++ ){
	        	   axis[i].setLowerBound(range[i]*(adjustment/100.0)+offset);
	        	   axis[i].setUpperBound(range[i]+axis[i].getLowerBound());
	           }    
	        }
	     };

	     scrollBar.addAdjustmentListener(adjustmentListener);
	}
	
}
