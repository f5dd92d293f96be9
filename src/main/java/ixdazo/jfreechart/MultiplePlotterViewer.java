package ixdazo.jfreechart;

import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * An MultiplePlotterViewer allows to display several IxdaZo at once
 */

public class MultiplePlotterViewer extends JPanel{
	
	 /** For potential serialization. */
	private static final long serialVersionUID = 1L;
	
	public MultiplePlotterViewer(IxdaZo[] plotters,  int columnSize, int width, int height) {
		// The number of rows is rounded up so every plotter gets a grid cell. A columnSize of 0
		// gives an infinite row count, which the int cast turns into Integer.MAX_VALUE. The width
		// and height arguments are not used.
		super(new GridLayout((int)(Math.ceil((double)plotters.length /columnSize)), columnSize));
				
        for(int i = 0; i < plotters.length; i++){  
           add(plotters[i]); 
	    }
	}
	
}
