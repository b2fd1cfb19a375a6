/*
 * Drives the rotation plug-in through ImageJ on its own thread with macro options, then reads
 * pixels, slice positions and windows to check what it did. start hands the options to the worker
 * thread and runs the plug-in there, and run adds a 30 second wait and captures printed messages.
 * bars builds a shown stack whose bar position lets turned report, per slice, whether a 90 degree
 * turn happened. Tests share ImageJ's current image and remembered dialog choices, so closeAll
 * closes every window after each test.
 */
import static org.junit.Assert.*;

import ij.*;
import ij.gui.GenericDialog;
import ij.process.ImageProcessor;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.io.*;
import org.junit.*;

/** Runs the plug-in through ImageJ as a macro call does; needs a display (xvfb-run -a). */
public class Rotation_Hideo_headlessTest {

    /**
     * Appended after the rotate key so tests vary only the angle and the 3d or duplicate flags.
     */
    static final String OPTIONS = " in=NotInMacro interpolation=NONE cpu=2";

    /** On a thread named as ImageJ's macro threads are; null options open the dialog. */
    static Thread start(String options) {
        Thread t = new Thread(() -> {
            // Set on the worker thread itself, since ImageJ looks macro options up for the thread
            // that runs the plug-in.
            Macro.setOptions(options);
            IJ.runPlugIn("Rotation_Hideo_headless", "");
        }, "Run$_test");
        t.start();
        return t;
    }

    /** Runs the plug-in to its end and returns what ImageJ printed. */
    static String run(String options) throws InterruptedException {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush keeps messages printed by the plug-in thread in the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        Thread t = start(options);
        t.join(30000);
        System.setOut(old);
        // After the 30 second join, a live thread means the plug-in hung or is waiting on a
        // dialog.
        assertFalse("plug-in still running", t.isAlive());
        return out.toString();
    }

    /** A shown 21x21 stack with a bright bar across rows 1 to 3 of every slice. */
    static ImagePlus bars(String type, int slices, int current) {
        ImagePlus imp = IJ.createImage("bars", type + " black", 21, 21, slices);
        for (int s = 1; s <= slices; s++) {
            ImageProcessor ip = imp.getStack().getProcessor(s);
            ip.setColor(200);
            // Fills rows 1 to 3 across the full width with 200 on a 0 background.
            ip.fillRect(0, 1, 21, 3);
        }
        imp.show();
        // Set after show so the shown window's position is the one the plug-in sees.
        imp.setSlice(current);
        return imp;
    }

    /** Per slice: 1 where a 90 degree turn moved the bar to the right side, 0 where it is still at the top. */
    static String turned(ImagePlus imp) {
        String s = "";
        for (int i = 1; i <= imp.getStackSize(); i++) {
            ImageProcessor ip = imp.getStack().getProcessor(i);
            // Turned about the center pixel 10, the bar's middle row 2 lands on column 20 - 2 =
            // 18; "?" means the bar is in neither place.
            s += ip.get(18, 10) == 200 ? "1" : ip.get(10, 2) == 200 ? "0" : "?";
        }
        return s;
    }

    @After
    public void closeAll() {
        // Keeps each test's new image current and leaves none open for the no-image check.
        WindowManager.closeAllWindows();
    }

    @Test
    public void rotatesCurrentSliceInPlace() throws Exception {
        ImagePlus imp = bars("8-bit", 3, 2);
        run("rotate=90" + OPTIONS);
        assertEquals("010", turned(imp));
        assertEquals(2, imp.getCurrentSlice());
        assertSame(imp, WindowManager.getCurrentImage());
        ImagePlus frames = bars("8-bit", 3, 1);
        // The same 3 images become 3 time frames, so setSlice(2) picks the second frame.
        frames.setDimensions(1, 1, 3);
        frames.setSlice(2);
        run("rotate=90" + OPTIONS);
        assertEquals("time frames", "010", turned(frames));
    }

    @Test
    public void threeDTurnsEverySliceOnce() throws Exception {
        for (String cpu : new String[] {"2", "0"}) {
            ImagePlus imp = bars("16-bit", 5, 1);
            run("rotate=90 3d in=NotInMacro interpolation=NONE cpu=" + cpu);
            assertEquals("cpu=" + cpu, "11111", turned(imp));
        }
        ImagePlus channels = bars("8-bit", 4, 1);
        // 2 channels by 2 slices covers all 4 images, each turned once.
        channels.setDimensions(2, 2, 1);
        run("rotate=90 3d" + OPTIONS);
        assertEquals("channels", "1111", turned(channels));
    }

    @Test
    public void duplicateTurnsTheCopy() throws Exception {
        ImagePlus imp = bars("8-bit", 3, 2);
        run("rotate=90 duplicate" + OPTIONS);
        ImagePlus copy = WindowManager.getCurrentImage();
        assertNotSame(imp, copy);
        assertEquals(2, copy.getCurrentSlice());
        assertEquals("010", turned(copy));
        // Makes the original current again so the second run copies it rather than the first copy.
        WindowManager.setCurrentWindow(imp.getWindow());
        run("rotate=90 3d duplicate" + OPTIONS);
        assertEquals("111", turned(WindowManager.getCurrentImage()));
        // The original stays unturned after both duplicate runs.
        assertEquals("000", turned(imp));
    }

    @Test
    public void usesTheChosenInterpolation() throws Exception {
        String[] names = {"NONE", "BILINEAR", "BICUBIC"};
        for (int method = 0; method < 3; method++) {
            ImagePlus imp = bars("8-bit", 1, 1);
            ImageProcessor expected = imp.getProcessor().duplicate();
            // Indices 0, 1 and 2 match ImageProcessor's NONE, BILINEAR and BICUBIC, as the names
            // array does.
            expected.setInterpolationMethod(method);
            expected.rotate(30);
            run("rotate=30 in=NotInMacro cpu=1 interpolation=" + names[method]);
            assertArrayEquals(names[method], (byte[]) expected.getPixels(), (byte[]) imp.getProcessor().getPixels());
        }
    }

    @Test
    public void dialogReopensWithLastChoicesAndCancelKeepsImage() throws Exception {
        ImagePlus imp = bars("8-bit", 2, 1);
        // Sets choices the dialog should show next; the later null-options run opens the dialog.
        run("rotate=90 3d in=InMacro interpolation=BICUBIC cpu=3");
        Thread t = start(null);
        GenericDialog gd = null;
        // Polls for up to 300 times 50 ms, 15 seconds.
        for (int i = 0; i < 300 && gd == null; i++, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w instanceof GenericDialog && w.isShowing()) gd = (GenericDialog) w;
        assertNotNull("dialog did not open", gd);
        assertEquals("90", ((TextField) gd.getNumericFields().get(0)).getText());
        assertEquals("3.0", ((TextField) gd.getNumericFields().get(1)).getText());
        assertTrue(((Checkbox) gd.getCheckboxes().get(0)).getState());
        // The duplicate checkbox is off because the earlier run did not give it.
        assertFalse(((Checkbox) gd.getCheckboxes().get(1)).getState());
        assertEquals("InMacro", ((CheckboxGroup) gd.getRadioButtonGroups().get(0)).getSelectedCheckbox().getLabel());
        assertEquals("BICUBIC", ((CheckboxGroup) gd.getRadioButtonGroups().get(1)).getSelectedCheckbox().getLabel());
        // Button 1 is Cancel.
        gd.actionPerformed(new ActionEvent(gd.getButtons()[1], ActionEvent.ACTION_PERFORMED, "Cancel"));
        t.join(10000);
        assertFalse(t.isAlive());
        // "11" comes from the earlier 3d run; a second 90 degree turn would move the bar to the
        // bottom and give "??".
        assertEquals("11", turned(imp));
    }

    @Test
    public void refusesWithoutImageAndOtherTypes() throws Exception {
        assertTrue(run("rotate=90" + OPTIONS).contains("No images are open."));
        for (String type : new String[] {"RGB", "32-bit"}) {
            IJ.createImage(type, type + " black", 21, 21, 1).show();
            // Both RGB and 32-bit images are refused with the same message.
            assertTrue(type, run("rotate=90" + OPTIONS).contains("Plugin requires 8- or 16-bit image"));
        }
    }
}
