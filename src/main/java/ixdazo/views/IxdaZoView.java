/*
 * Builds an Eclipse view whose table lists five fixed plot-window names and opens a Swing window
 * for the one that is double-clicked. createPartControl creates the table, then builds the actions
 * and hooks the menus and the double-click listener. The double-click action first parses
 * config.txt into the size, layout and per-plot array fields, then picks a branch by the selected
 * name. Each branch builds and shows a JFrame holding the matching viewer, and most branches close
 * that viewer's readers when the window closes. All config fields are rewritten on every
 * double-click, so they hold only the most recent parse.
 */
package ixdazo.views;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import ixdazo.jfreechart.CollapsedSchedulingOfflineViewer;
import ixdazo.jfreechart.IxdaZo;
import ixdazo.jfreechart.MultiplePlotterOfflineViewer;
import ixdazo.jfreechart.MultiplePlotterViewer;
import ixdazo.jfreechart.SchedulingOfflineViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartColor;

/**
 * Workbench view listing the available plot windows. Double-clicking an
 * entry reads config.txt and opens the matching plotter frame.
 */

public class IxdaZoView extends ViewPart {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "ixdazo.views.IxdaZo";

	/**
	 * Created in createPartControl, and every action and listener reads it, so none of them may
	 * run before that method.
	 */
	private TableViewer viewer;
	private Action action1;
	private Action action2;
	private Action doubleClickAction;


	private JFrame frame;

	/**
	 * Rebuilt on each "Input/Output Values" double-click; the frame's key listener reads these
	 * fields rather than a copy.
	 */
	private IxdaZo[] plotters;
	private IxdaZo.DataGenerator[] dataGenerators;

	//used for Input/Output plotters
	private boolean toggle=true;

	//configuration parameters
	private String[] fileName;
	/**
	 * Parallel per-plot arrays, allocated with length size and filled from slot 0 up to the parse
	 * counter, one slot per visible plot block in config.txt.
	 */
	private String[] title;
	private String[] label;
	private String[] unit;
	private double[] minY;
	private double[] maxY;
	private double[] xRange;
	private double[] tickUnit;
	private int[] dataNum;
	private String[][] dataName;
	private boolean[] visible;

	/**
	 * Read from the mandatory first line "size=N"; it bounds the number of visible plot blocks,
	 * because a further title indexes past the arrays.
	 */
	private int size;
	/**
	 * Pixel size of one plot cell; with columnSize plots per row these set the frame bounds.
	 */
	private int width=0;
	private int height=0;
	private int columnSize=0;
	private float line=0f;


	/**
	 * Ignores the viewer input and always returns the same five labels; the branches in the
	 * double-click action match exactly these strings.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		@Override
		public void dispose() {
		}
		@Override
		public Object[] getElements(Object parent) {
			return new String[] { "Input/Output Values", "Input/Output Values (offline)","Cyber System Internals","Cyber System Internals (offline)","Serialized Schedule (offline)"};
		}
	}
	/**
	 * Column text comes from LabelProvider.getText, which uses the element's toString, so each row
	 * shows its label string, and every row shares the workbench element icon.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}
		@Override
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		@Override
		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().
					getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}
	/**
	 * Relies on the default ViewerSorter comparison, which orders the rows alphabetically by label
	 * text rather than in the order getElements returns them.
	 */
	class NameSorter extends ViewerSorter {
	}

	/**
	 * The constructor.
	 */
	public IxdaZoView() {
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// SWT.MULTI allows several rows to be selected, but the double-click action uses only the
		// first selected element.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setSorter(new NameSorter());
		viewer.setInput(getViewSite());


		// Create the help context id for the viewer's control
		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "IxdaZo.viewer");
		// makeActions must run before the three hook calls, because they add action1, action2 and
		// doubleClickAction, which are null until it runs.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// With remove-all-when-shown set, the menu is emptied and refilled by fillContextMenu each
		// time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				IxdaZoView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(action1);
		manager.add(new Separator());
		manager.add(action2);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(action1);
		manager.add(action2);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions")); //$NON-NLS-1$
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(action1);
		manager.add(action2);
	}

	/**
	 * action1 and action2 only show a message. doubleClickAction does all the real work: it parses
	 * config.txt, then opens the window for the selected entry.
	 */
	private void makeActions() {
		action1 = new Action() {
			@Override
			public void run() {
				showMessage("Action 1 executed");
			}
		};
		action1.setText("Action 1");
		action1.setToolTipText("Action 1 tooltip");
		action1.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));

		action2 = new Action() {
			@Override
			public void run() {
				showMessage("Action 2 executed");
			}
		};
		action2.setText("Action 2");
		action2.setToolTipText("Action 2 tooltip");
		action2.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
		doubleClickAction = new Action() {
			@Override
			public void run() {
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();

				//read configuration file
				int cnt=-1;//counter
				boolean configRead=false;
				// config.txt is opened relative to the process working directory;
				// try-with-resources closes it even when parsing throws.
				try (BufferedReader reader = new BufferedReader(new FileReader("config.txt"))) {
					String tmp=reader.readLine();
					// Lines are split on "=", so a value that itself contains "=" is cut at its
					// first "=" and the rest of it is ignored.
					StringTokenizer token = new StringTokenizer(tmp,"=");
					if(token.nextToken().compareTo("size")==0){
						size=Integer.parseInt(token.nextToken());
					}else{
						System.out.println("Configuartion file error");
						// A malformed first line fails the read, as a missing file does.
						throw new IOException("config.txt must begin with size=N");
					}
					// width, height and columnSize are zeroed so the header loop below waits for
					// fresh values.
					width=0;
					height=0;
					columnSize=0;
					while((tmp=reader.readLine())!=null){
						token = new StringTokenizer(tmp,"=");
						if(!token.hasMoreElements()) continue;
						String tk=token.nextToken();
						if(tk.equalsIgnoreCase("column")){
							columnSize=Integer.parseInt(token.nextToken());
						}else if(tk.equalsIgnoreCase("width")){
							width=Integer.parseInt(token.nextToken());
						}else if(tk.equalsIgnoreCase("height")){
							height=Integer.parseInt(token.nextToken());
						}else if(tk.equalsIgnoreCase("line")){
							line=Float.parseFloat(token.nextToken());
						}
						// The header loop stops once all four values are positive, so these keys
						// must come before the first title. If one of them is never set, the loop
						// consumes the whole file and no plots are read.
						if(width>0 && height>0 && columnSize>0 && line>0f) break;
					}
					// The arrays are reallocated on each parse. xRange defaults to 20 and tickUnit
					// to 0 for plots whose blocks omit them.
					title=new String[size];
					fileName=new String[size];
					label=new String[size];
					unit=new String[size];
					minY=new double[size];
					maxY=new double[size];
					xRange=new double[size];
					dataNum=new int[size];
					dataName=new String[size][];
					tickUnit=new double[size];
					for(int i=0;i<size;i++){
						xRange[i]=20;
						tickUnit[i]=0;
					}
					visible=new boolean[size];
					// Every plot block must start with its title line. Keys seen before any title
					// would index slot -1.
					while((tmp=reader.readLine())!=null){
						token=new StringTokenizer(tmp,"=");
						if(!token.hasMoreElements()) continue;
						String tk=token.nextToken();
						if(tk.equalsIgnoreCase("title")){					
							// A title advances cnt to a new slot; the keys after it fill that same
							// slot until the next title.
							title[++cnt]=token.nextToken();
						}else	if(tk.equalsIgnoreCase("filename")){
							fileName[cnt]=token.nextToken();					
						}else	if(tk.equalsIgnoreCase("label")){
							label[cnt]=token.nextToken();					
						}else   if(tk.equalsIgnoreCase("unit")){
							unit[cnt]=token.nextToken();				         	
						}else   if(tk.equalsIgnoreCase("minY")){
							minY[cnt]=Double.parseDouble(token.nextToken());
						}else   if(tk.equalsIgnoreCase("maxY")){
							maxY[cnt]=Double.parseDouble(token.nextToken());
						}else   if(tk.equalsIgnoreCase("xRange")){
							xRange[cnt]=Double.parseDouble(token.nextToken());
						}else   if(tk.equalsIgnoreCase("tickUnit")){
							tickUnit[cnt]=Double.parseDouble(token.nextToken());
						}else   if(tk.equalsIgnoreCase("dataNum")){
							dataNum[cnt]=Integer.parseInt(token.nextToken());
							// The next dataNum lines are taken verbatim as series names, without
							// "=" splitting. For example, "dataNum=2" followed by "speed" and
							// "torque" stores both names.
							dataName[cnt]=new String[dataNum[cnt]];
							for(int i=0;i<dataNum[cnt];i++) dataName[cnt][i]=reader.readLine();
						}else  if(tk.equalsIgnoreCase("visible")){
							// an invisible plot is overwritten by the next title, from the defaults
							if(Integer.parseInt(token.nextToken())==0) {
								xRange[cnt]=20;
								tickUnit[cnt]=0;
								cnt--;
							}
						}
					}
					// Set only when parsing finishes without an IOException; a missing file or a
					// bad first line leaves it false.
					configRead=true;
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				String input=obj.toString();
				// The Input/Output windows are built from config.txt, so they need it read.
				if(!configRead && input.startsWith("Input/Output")){
					showMessage("config.txt could not be read");
					return;
				}
				// The branches compare by reference. They match because the selected element is
				// the very string literal returned by getElements, and equal literals are
				// interned.
				if(input=="Input/Output Values"){//for batch
					frame = new JFrame("Input/Output Values");
					// Slots 0..cnt hold the visible plots, so cnt+1 is their count.
					plotters=new IxdaZo[cnt+1];
					dataGenerators=new IxdaZo.DataGenerator[cnt+1];	

					for(int i=0;i<cnt+1;i++){
						plotters[i]=new IxdaZo(title[i],label[i],unit[i],ChartColor.black,minY[i],maxY[i],xRange[i],width,height,dataNum[i],dataName[i],line,tickUnit[i]);
						// Each plot gets its own generator, built with 100 and the plot's file
						// name, and started at once.
						dataGenerators[i]=plotters[i].new DataGenerator(100,fileName[i]);
						dataGenerators[i].start();
					}
					MultiplePlotterViewer mpviewer=new MultiplePlotterViewer(plotters,columnSize,width,height);
					JScrollPane jsp = new JScrollPane(mpviewer,  ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
					frame.getContentPane().setLayout(new BorderLayout());
					frame.getContentPane().add(jsp, BorderLayout.CENTER);
					// The height holds one row per columnSize plots, rounded up. Example: 5 plots,
					// columnSize 2, width 400, height 300 gives 831 by 51+3*300=951.
					frame.setBounds(0, 0, width*columnSize+31, 51+(plotters.length+columnSize-1)/columnSize*height);
					// Closing the window stops its generators and closes their logs.
					IxdaZo.DataGenerator[] generators=dataGenerators;
					frame.addWindowListener(new WindowAdapter() {//close files on closing
						@Override
						public void windowClosing(WindowEvent e) {
							for(int i=0;i<generators.length;i++){
								generators[i].stop();
								generators[i].CloseFileReader();
							}
						}
					});

					// Add a KeyListener to start and stop threads to generate data.
					frame.addKeyListener(new KeyListener(){
						@Override
						public void keyTyped(KeyEvent e) {}
						@Override
						public void keyReleased(KeyEvent e) {}
						@Override
						public void keyPressed(KeyEvent e) {
							// toggle is shared by the whole view: the first key press stops the
							// generators in the dataGenerators field, the next one restarts them,
							// and so on.
							if(toggle){
								//pause the threads running dataGenerator()
								for(int i=0;i<dataGenerators.length;i++) dataGenerators[i].stop();
							}else{
								//restart the threads running dataGenerator()
								for(int i=0;i<dataGenerators.length;i++)
									dataGenerators[i].restart();
							}
							toggle=!toggle;
						}
					});
				}else if(input=="Input/Output Values (offline)"){//for offline
					frame = new JFrame("Input/Output Values");
					frame.getContentPane().setLayout(new BorderLayout());
					// The offline viewer receives the whole arrays together with the count cnt+1,
					// so slots past the count are not part of the plot set.
					MultiplePlotterOfflineViewer mpoviewer=new MultiplePlotterOfflineViewer(title,label,unit,minY,maxY,xRange,width,height,dataNum,dataName,line,tickUnit,columnSize,fileName,cnt+1);
					JScrollPane jsp = new JScrollPane(mpoviewer,  ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
					frame.getContentPane().add(jsp, BorderLayout.CENTER);
					// Uses the same row arithmetic as the batch window, plus 10 more pixels of
					// width and 50 more of height.
					frame.setBounds(0, 0, width*columnSize+41, 51+50+(cnt+1+columnSize-1)/columnSize*height);
				}else if (input=="Cyber System Internals"){//for batch
					// A generator, built with 20 and internal.log, feeds this panel; the window
					// close handler closes its reader and then stops it.
					String path="internal.log";	
					SchedulingOfflineViewer sviewer=new SchedulingOfflineViewer(path,input);//create a panel & start a dataReader 
					SchedulingOfflineViewer.DataGenerator dg=sviewer.new DataGenerator(20,path);
					frame = new JFrame("ECU Internals");
					frame.getContentPane().add(sviewer, BorderLayout.CENTER);
					frame.setBounds(0, 0, 600, 350);
					frame.addWindowListener(new WindowAdapter() {//close file on closing
						@Override
						public void windowClosing(WindowEvent e) {
							try {
								dg.dataReader.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							dg.stop();
						}
					});			
					// The generator starts only after the frame and its close handler are in
					// place.
					dg.start();
				}else if(input=="Cyber System Internals (offline)"){//for offline
					String path="internal.log";
					// The offline variant reads the same log file but starts no generator; closing
					// the window only closes the viewer's axisReader.
					SchedulingOfflineViewer soviewer=new SchedulingOfflineViewer(path,input);//create a panel & start a dataReader 
					frame = new JFrame("ECU Internals (offline)");
					frame.getContentPane().add(soviewer, BorderLayout.CENTER);
					frame.setBounds(0, 0, 600, 350);
					frame.addWindowListener(new WindowAdapter() {//close file on closing
						@Override
						public void windowClosing(WindowEvent e) {
							try {
								soviewer.axisReader.close();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					});	
				}else if(input=="Serialized Schedule (offline)"){//for offline
					String path="serial.log";
					// Reads serial.log into a collapsed scheduling panel; as with the other
					// offline window, closing it only closes axisReader.
					CollapsedSchedulingOfflineViewer csoviewer=new CollapsedSchedulingOfflineViewer(path,input);//create a panel & start a dataReader 
					frame = new JFrame("Serialized Schedule (offline)");
					frame.getContentPane().add(csoviewer, BorderLayout.CENTER);
					frame.setBounds(0, 0, 600, 350);
					frame.addWindowListener(new WindowAdapter() {//close file on closing
						@Override
						public void windowClosing(WindowEvent e) {
							try {
								csoviewer.axisReader.close();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					});	
				}
				// Shows whichever frame the matched branch assigned to the frame field.
				frame.setVisible(true);

			}
		};
	}

	/**
	 * Every double-click on the table runs the same action, which works from the current selection
	 * rather than from the event.
	 */
	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}
	/**
	 * Opens a modal information dialog on the view's shell, titled "IxdaZoView".
	 */
	private void showMessage(String message) {
		MessageDialog.openInformation(
				viewer.getControl().getShell(),
				"IxdaZoView",
				message);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
