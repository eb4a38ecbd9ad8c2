/*
 * Drives a Marble applet through its own event methods and checks what it paints, pixel by pixel.
 * start() gives the applet an AppletViewer as its stub before init(), and every test goes through
 * start() first. paint() draws onto an offscreen image and cuts out the three panels.
 * assertShows() compares those panels with the model's Models/NAME_x.gif that tools/MakeModels
 * writes. The slider and choice tests keep references to the cached images before an event, so
 * assertSame and assertNotSame can tell which images the event rebuilt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.Image;
import java.awt.Scrollbar;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;

// Runs from the project root under a display, with AppletViewer as Marble's host.
public class MarbleTest {
      /**
       * Opaque ARGB colour that assertShows expects at a panel pixel exactly where the model's x
       * image holds zero.
       */
      static final int BACKGROUND = 0xff203040;

      static Marble start() {
            Marble marble = new Marble();
            marble.setStub(new AppletViewer());
            marble.init();
            return marble;
      }

      // paints the applet and gives its stripes, turbulence and marble panels, 160 x 160 pixels each
      static int [][] paint(Marble marble) {
            // Panel i is cut at x = 10 + 180 * i, so at 10, 190 and 370, ending at 170, 350 and
            // 530. Rows 82 to 241 are taken, so the 540 x 252 image holds all three.
            BufferedImage screen = new BufferedImage(540, 252, BufferedImage.TYPE_INT_ARGB);
            marble.paint(screen.getGraphics());
            int [][] panels = new int[3][];
            for ( int i=0; i<3; i++ )
                  panels[i] = screen.getRGB(10 + 180 * i, 82, 160, 160, null, 0, 160);
            return panels;
      }

      // the model's three images are loaded, and all three panels show it where its NAME_x.gif does
      static int [][] assertShows(Marble marble, String name) throws Exception {
            for ( Image image : new Image [] { marble.turbsrc, marble.colorpoint, marble.shaded } )
            {
                  // Image.getWidth and getHeight give -1 while the size is not yet known, so these
                  // checks also fail if an image has not finished loading.
                  assertEquals(160, image.getWidth(marble));
                  assertEquals(160, image.getHeight(marble));
            }
            BufferedImage x = ImageIO.read(new File("Models/" + name + "_x.gif"));
            int [][] panels = paint(marble);
            for ( int [] panel : panels )
                  for ( int i=0; i<160*160; i++ )
                        assertEquals(name + " pixel " + i, (x.getRGB(i % 160, i / 160) & 0xff) == 0, panel[i] == BACKGROUND);
            return panels;
      }

      static void move(Marble marble, Scrollbar slider, int value) {
            slider.setValue(value);
            // The slider is set before the event is sent, so the slider's own value and the
            // event's value agree. handleEvent must return true, reporting the event handled.
            assertTrue(marble.handleEvent(new Event(slider, Event.SCROLL_ABSOLUTE, value)));
      }

      static void choose(Marble marble, int model) {
            marble.modelChoice.select(model);
            String item = marble.modelChoice.getSelectedItem();
            assertTrue(marble.action(new Event(marble.modelChoice, Event.ACTION_EVENT, item), item));
      }

      @Test
      public void startShowsTheCube() throws Exception {
            assertShows(start(), "cube");
      }

      @Test
      public void frequencySliderRedrawsStripesAndMarble() throws Exception {
            Marble marble = start();
            int [][] before = paint(marble);
            // These references are taken before the move, so the asserts below can tell a rebuilt
            // image from a kept one.
            Image turb = marble.turb;
            Image stripes = marble.stripes;
            move(marble, marble.freqSlider, 650);
            assertEquals(6.5, marble.freq, 0);
            int [][] after = paint(marble);
            assertNotSame(stripes, marble.stripes);
            assertSame(turb, marble.turb);
            assertFalse(Arrays.equals(before[0], after[0]));
            assertFalse(Arrays.equals(before[2], after[2]));
      }

      @Test
      public void amplitudeSliderRedrawsTurbulenceAndMarble() throws Exception {
            Marble marble = start();
            int [][] before = paint(marble);
            Image turb = marble.turb;
            Image stripes = marble.stripes;
            move(marble, marble.ampSlider, 500);
            assertEquals(2.0, marble.amp, 0);
            int [][] after = paint(marble);
            assertNotSame(turb, marble.turb);
            assertSame(stripes, marble.stripes);
            assertFalse(Arrays.equals(before[1], after[1]));
            assertFalse(Arrays.equals(before[2], after[2]));

            // without turbulence the marble is the plain stripes
            move(marble, marble.ampSlider, 0);
            after = paint(marble);
            assertArrayEquals(after[0], after[2]);
      }

      @Test
      public void modelChoiceLoadsThatModel() throws Exception {
            Marble marble = start();
            choose(marble, 1);
            assertShows(marble, "sphere");

            // the model already shown is not loaded and drawn again
            Image result = marble.result;
            choose(marble, 1);
            assertSame(result, marble.result);

            String [] names = { "cube", "sphere", "boxes", "shape2", "fractbox" };
            // The loop starts on sphere, which is already shown, so m = 1 repeats a choice.
            // Choosing cube at m = 0 checks that going back to an earlier model loads it again.
            for ( int m=0; m<names.length; m++ )
            {
                  choose(marble, m);
                  assertShows(marble, names[m]);
            }
      }
}
