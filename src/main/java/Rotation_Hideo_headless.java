/*
 * An ImageJ plugin that rotates an 8- or 16-bit image by an angle taken from a dialog, either the
 * current slice or every slice, on the original or on a duplicate. run checks the image, preloads
 * the previous answers from Prefs, shows the dialog, saves the new answers, maps the interpolation
 * name to an ImageProcessor constant, then calls rotatefunction. rotatefunction passes each chosen
 * slice processor to corerotation. In-place 3D rotation spreads slices over worker threads that
 * share an atomic counter. The rotated image is then shown at the slice that was current at the
 * start.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.util.concurrent.atomic.AtomicInteger;

public class Rotation_Hideo_headless implements PlugIn {

    ImagePlus imp, newimp;
    ImageProcessor ip, ip2;
	
	int bittype = 0;
	
    double sourceRR = 0.0;
	
	int countsource;
    int count;
    int intpolationint;
    int thread_num_;
	
	String macro;
	String INTM;
	
	
	
	int sliceposition = 0;
	
	boolean ThreeD = false;
	boolean Duplicate = false;
	

	double  rotate = 0;
			
	int majorT = 0;
	int minorT = 0;
	double maxvalue = 0;
	
	double[] RR = new double[2];
	
	
	
public void run(String args) {
	
	imp = WindowManager.getCurrentImage();
	
	
	IJ.register(Rotation_Hideo_headless.class);

	if (IJ.versionLessThan("1.32c")) {
		IJ.showMessage("Error", "Please Update ImageJ.");
		return;
	}

	// Stops when no image window is open, before imp is dereferenced below.
	if(WindowManager.getIDList()==null){
		IJ.error("No images are open.");
		return;
	}

	
	if(imp.getType() != imp.GRAY8 && imp.getType() != imp.GRAY16){
		IJ.showMessage("Error","Plugin requires 8- or 16-bit image");
		return;
	}

	if(imp.getType() == imp.GRAY8) {
		
		bittype = 0;
		 majorT = 3;
		 minorT = 3;
	}else if(imp.getType() == imp.GRAY16) {
		
		bittype = 1;
		 majorT = 3;
		 minorT = 3;
	}
 
	// This local shadows the field and remembers the slice shown at start, so the window can
	// return to it after rotating.
	int count;
	count = imp.getCurrentSlice();
	

 
	
				
	  	String[] MACROLIST = {"InMacro","NotInMacro"};
	  	String[] INTMLIST = new String[]{"NONE","BILINEAR","BICUBIC"};

	   // The defaults apply only on the first run; later runs preload the answers saved below.
	   rotate =  	Prefs.get("rotate.double",1.3);
	   ThreeD = 		Prefs.get("ThreeD.boolean",false);
	   Duplicate = 	Prefs.get("Duplicate.boolean",false );
	   macro = 		Prefs.get("macro.String", "InMacro");
	   INTM = 		Prefs.get("INTM.String", "NONE");

	   thread_num_ = 		(int) Prefs.get("thread_num_.int", 1);		
		

		GenericDialog gd = new GenericDialog("Background thresholding");
		gd.addNumericField("rotate value 0~360", rotate, 0); //decimal places
		gd.addCheckbox("3D stack", ThreeD);	  
		gd.addCheckbox("Duplicate stack", Duplicate);	
		gd.addRadioButtonGroup("in macro or not", MACROLIST, 2, 2, macro);

		gd.addRadioButtonGroup("Interpolation method; ", INTMLIST, 3, 2, INTM);

		gd.addNumericField("CPU number", thread_num_, 1);
		
		gd.showDialog();
		 
	if (gd.wasCanceled()) return; //user clicks cancel 

	// GenericDialog returns values sequentially, so these reads must follow the order in which the
	// fields were added.
	rotate = gd.getNextNumber();
	ThreeD = gd.getNextBoolean();
	Duplicate = 	gd.getNextBoolean();
	macro = 		 gd.getNextRadioButton();	
	INTM = 		 gd.getNextRadioButton();
	// A fractional CPU number is truncated, e.g. 2.7 becomes 2.
	thread_num_ = 	((int)gd.getNextNumber()) ;
	
		Prefs.set("rotate.double",rotate);
		Prefs.set("ThreeD.boolean",ThreeD);
		Prefs.set("Duplicate.boolean",Duplicate);
		
		Prefs.set("macro.String",macro);
	
		Prefs.set("INTM.String",INTM);
	
		Prefs.set("thread_num_.int",thread_num_);
	
	
	// A name matching none of the three leaves intpolationint at its previous value.
	if("NONE".equals(INTM)) {
		intpolationint = ImageProcessor.NONE;
	}
	if("BILINEAR".equals(INTM)) {
		intpolationint = ImageProcessor.BILINEAR;
	}
	if("BICUBIC".equals(INTM)) {
		intpolationint = ImageProcessor.BICUBIC;
	}
		
    // With Duplicate the copy is rotated and the source left untouched; otherwise both names refer
    // to the same image.
    if(Duplicate) {
	newimp = imp.duplicate();
		
    }else {
  
    	newimp = imp;
    }
	
				
	// ip and ip2 are reassigned inside rotatefunction before use, so their values here do not
	// matter.
	rotatefunction(ip, ip2, newimp, rotate, count, ThreeD, imp, Duplicate, intpolationint);
	
	 
   // Only the image that was rotated is shown, and it is returned to the remembered slice.
   if(Duplicate) {
    	
	newimp.unlock();
	newimp.show();
	newimp.setSlice(count);
	newimp.updateAndRepaintWindow();
	newimp.updateImage();
	
	}else {
	imp.unlock();
	imp.show();
	imp.setSlice(count);
	imp.updateAndRepaintWindow();
	imp.updateImage();
	
	
	}
 
   
}

	
	 

/**
 * Chooses between the copy's stack and the original's. 3D rotates all slices from 1 to slicecount;
 * otherwise it rotates only slice count. Stack indices are 1-based.
 */
public void rotatefunction(ImageProcessor ip, ImageProcessor ip2, ImagePlus newImp, double rotate, int count, boolean ThreeD, ImagePlus imp, boolean Duplicate, int interpolationMethod) {
		
ImageStack stack = newImp.getStack();
ImageStack stack2 = imp.getStack();
int slicecount = imp.getStackSize();


	
// duplicate: rotate the copy's stack; otherwise rotate the original stack in place (multithreaded for 3D)
if(Duplicate) {	
	    if(ThreeD) {
	        for(int slice = 1;slice <= slicecount;slice++) {

				ip=stack.getProcessor(slice);
				corerotation(ip, rotate, interpolationMethod);
	        	}
	    	}else {
				ip=stack.getProcessor(count);
				corerotation(ip, rotate, interpolationMethod);
	    		
	    	}
	    
	    
}else {		
	    if(ThreeD) {
			// Each getAndIncrement hands one slice to exactly one thread. With 2 threads and 5
			// slices, they first claim 1 and 2, and whichever finishes first takes 3, until a
			// thread draws 6 and stops.
			final AtomicInteger ai = new AtomicInteger(1);
			final Thread[] threads = newThreadArray();

	        for (int ithread = 0; ithread < threads.length; ithread++) {
				threads[ithread] = new Thread() {
				    {setPriority(Thread.NORM_PRIORITY);}
					public void run() {
						ImageProcessor ip2;
						for (int slice = ai.getAndIncrement(); slice <= slicecount; slice = ai.getAndIncrement()) {

						    ip2=stack2.getProcessor(slice);
						    corerotation(ip2, rotate, interpolationMethod);
						}
					}
				};
            }
			startAndJoin(threads);
	    	}
	    
	    else {

			ip2=stack2.getProcessor(count);
			corerotation(ip2, rotate, interpolationMethod);
		
	    	}
	    
	}// if(Duplicate) {	
	 
 } // void
 
 /**
  * Interpolation must be set before rotate so that the rotation uses it; the angle is in degrees.
  */
 public void corerotation(ImageProcessor ip2, double angle, int interpolationMethod) {
	 ip2.setInterpolationMethod(interpolationMethod);
	 
	 ip2.rotate(angle);
	 
 }
 
	/**
	 * Takes the smaller of the core count and thread_num_, with a floor of 1. With 8 cores and
	 * thread_num_ 0, the count becomes 0 and is then raised to 1.
	 */
	private Thread[] newThreadArray() {
		int n_cpus = Runtime.getRuntime().availableProcessors();
		if (n_cpus > thread_num_) {
			n_cpus = thread_num_;
		}
		if (n_cpus <= 0) {
			n_cpus = 1;
		}
		return new Thread[n_cpus];
	}

	/**
	 * All threads are started before any join, so they run concurrently. An interrupt while
	 * waiting is rethrown unchecked.
	 */
	public static void startAndJoin(Thread[] threads)
	{
		for (int ithread = 0; ithread < threads.length; ++ithread)
		{
			threads[ithread].setPriority(Thread.NORM_PRIORITY);
			threads[ithread].start();
		}
		
		try
		{
			for (int ithread = 0; ithread < threads.length; ++ithread)
				threads[ithread].join();
		} catch (InterruptedException ie)
		{
			throw new RuntimeException(ie);
		}
	} // end startAndJoin

 
}
