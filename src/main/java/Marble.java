/*
 * Renders a marble texture over a pre-rendered model and shows three panels: plain stripes, a
 * turbulence view and the combined marble. LoadModel fetches three GIFs per model (turbulence
 * noise, a coordinate image read as world x, and a shaded image), waits on the MediaTracker and
 * copies their pixels into Raster buffers. doMarble walks every pixel. It indexes a sine-based
 * lookup table by world x times frequency, offset by turbulence times amplitude, and scales the
 * result by the shade. Slider events set dirty flags, and paint rebuilds only what is dirty; a
 * model change reloads and recomputes at once. LoadModel must run before any doMarble call,
 * because it allocates the rasters.
 */
import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class Marble extends Applet {
      /**
       * These hold the images loaded per model by LoadModel (turbsrc, colorpoint, shaded) and the
       * images doMarble rebuilds from pixel buffers (turb, stripes, result).
       */
      protected Image turbsrc;
      protected Image colorpoint;
      protected Image shaded;
      protected Image turb;
      protected Image stripes;
      protected Image result;
      protected MediaTracker tracker;

      /**
       * There is one pixel buffer per image, all sized from turbsrc's width and height in
       * LoadModel; PixelGrabber fills the first three and doMarble writes the last three.
       */
      private Raster turbsrc_r;
      private Raster colorpoint_r;
      private Raster shaded_r;
      private Raster turb_r;
      private Raster stripes_r;
      private Raster result_r;

      /**
       * Stripe frequency, the slider value divided by 100; the default 400 gives 4.0.
       */
      double freq;
      /**
       * Turbulence amplitude, the slider value divided by 250; the default 200 gives 0.8.
       */
      double amp;

      Scrollbar freqSlider;
      Scrollbar ampSlider;
      Choice modelChoice;

      /**
       * Holds 1024 brightness factors in 0..1 over one sine period; callers mask with & 0x3ff, so
       * any int index wraps into range.
       */
      double [] marbleLUT;
      /**
       * Set by slider events and cleared by paint after doMarble; turb depends only on amp and
       * stripes only on freq.
       */
      boolean dirty_stripes;
      boolean dirty_turb;
      /**
       * Index into modelChoice, also passed to LoadModel to pick the file name base.
       */
      int current_model;
      
      public void init() {
            GridBagLayout gridbag = new GridBagLayout();
            setLayout(gridbag);
            GridBagConstraints c = new GridBagConstraints();

            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.NORTH;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.gridheight = 1;
            c.gridwidth = 1;
            
            Panel panel;
            panel = new Panel();
            modelChoice = new Choice();
            modelChoice.addItem("Cube");
            modelChoice.addItem("Sphere");
            modelChoice.addItem("Boxes");
            modelChoice.addItem("CubeTube");
            modelChoice.addItem("FractalCube");
            panel.add(modelChoice);
            
            // The model panel takes a whole row (REMAINDER); each label below takes RELATIVE
            // width, so its slider fills the rest of that row.
            c.fill = GridBagConstraints.NONE;
            c.gridwidth = GridBagConstraints.REMAINDER;
            gridbag.setConstraints(panel, c);
            add(panel);

            Label l;
            l = new Label("frequency: ");
            c.gridwidth = GridBagConstraints.RELATIVE;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            gridbag.setConstraints(l, c);
            add(l);
                
            freqSlider = new Scrollbar(Scrollbar.HORIZONTAL, 400, 30, 0, 1000);
            freqSlider.setForeground(getForeground());
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1.0;
            gridbag.setConstraints(freqSlider, c);
            add(freqSlider);

            l = new Label("amplitude: ");
            c.gridwidth = GridBagConstraints.RELATIVE;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            gridbag.setConstraints(l, c);
            add(l);
            
            ampSlider = new Scrollbar(Scrollbar.HORIZONTAL, 200, 30, 0, 1000);
            ampSlider.setForeground(getForeground());
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1.0;
            gridbag.setConstraints(ampSlider, c);
            add(ampSlider);

            // An empty canvas with weighty 1.0 absorbs the leftover height, so the controls stay
            // at the top; the images are drawn straight onto the applet in paint.
            Canvas canvas = new Canvas();
            c.weighty = 1.0;
            gridbag.setConstraints(canvas, c);
            add(canvas);
            
            // Created before LoadModel, which registers the model images with it and waits on
            // them.
            tracker = new MediaTracker(this);

            current_model = 0;
            modelChoice.select(current_model);
            // Loads the Cube images and allocates all rasters synchronously; doMarble first runs
            // later, from paint.
            LoadModel(current_model);
            
            showStatus("Marble applet");

            // Read from the sliders after construction, so freq and amp start at 4.0 and 0.8.
            freq = freqSlider.getValue() / 100.0;
            amp = ampSlider.getValue() / 250.0;
            
            marbleLUT = new double[1024];
            for ( int i=0; i<1024; i++ )
            {
                  // Each entry is 1 - ((sin(2πi/1024)+1)/2)^5. For example, i=0 gives 1 - 0.5^5 =
                  // 0.96875, i=256 (sine peak) gives 0 and i=768 gives 1, giving wide bright bands
                  // with narrow dark veins.
                  double s = (i*6.2831853/1024.0);
                  s = Math.sin(s);
                  s += 1.0;
                  s *= 0.5;
                  s = Math.pow(s, 5);
                  s = 1.0 - s;
                  marbleLUT[i] = s;
            }

            // Forces the first paint to build all three images.
            dirty_stripes = true;
            dirty_turb = true;
      }

      /**
       * Skips Component.update's background clear, since paint redraws every panel anyway.
       */
      public void update(Graphics g) {
            paint(g);
      }

      public void paint(Graphics g) {
            // Recomputes only after a slider change; doMarble rebuilds result on every call, and
            // turb or stripes only when its flag is set.
            if ( dirty_turb || dirty_stripes )
            {
                  doMarble(dirty_turb, dirty_stripes);
                  dirty_turb = false;
                  dirty_stripes = false;
            }

            // Waits until the freshly created images are fully produced before drawing them.
            tracker.addImage(stripes, 1);
            tracker.addImage(result,  2);
            try {
                  tracker.waitForID(1);
            } catch (InterruptedException e) { }
            try {
                  tracker.waitForID(2);
            } catch (InterruptedException e) { }
            // Three panels side by side in 180-pixel steps: stripes, turbulence, combined marble.
            g.drawImage(stripes, 10, 82, this);
            g.drawImage(turb,    190, 82, this);
            g.drawImage(result,  370, 82, this);
      }

      /**
       * Mouse events are consumed without any effect.
       */
      public boolean mouseDown(Event e, int x, int y) {
            return true;
      }
      
      public boolean mouseDrag(Event e, int x, int y) {
            return true;
      }

      public boolean mouseUp(Event e, int x, int y) {
            return true;
      }

      /**
       * A slider event updates its parameter, marks the dependent image dirty, requests a repaint
       * and reports the event handled; all other events go to Applet.
       */
      public boolean handleEvent(Event event) {
            if (event.target == freqSlider) {
                  int sval = freqSlider.getValue();
                  freqSlider.setValue(sval);
                  freq = sval / 100.0;
                  dirty_stripes = true;
                  repaint();
                  return true;
            }
            else if (event.target == ampSlider) {
                  int sval = ampSlider.getValue();
                  ampSlider.setValue(sval);
                  amp = sval / 250.0;
                  dirty_turb = true;
                  repaint();
                  return true;
            }
            else {
                  return super.handleEvent(event);
            }
      }

      /**
       * Reloads and recomputes only when the selected index differs from current_model, so picking
       * the same model again does nothing. doMarble is called directly here and the dirty flags
       * are left as they are. Returns true for every action event.
       */
      public boolean action(Event e, Object arg) {
            if (e.target == modelChoice) {
                  if (current_model != modelChoice.getSelectedIndex())
                  {
                        current_model = modelChoice.getSelectedIndex();
                        LoadModel(current_model);
                        doMarble(true, true);
                        repaint();
                  }
            }
            return true;
      }

      /**
       * Walks the pixels in row-major order with one offset shared by all six rasters, so they
       * must have equal dimensions. Only the low (blue) byte of each source ARGB pixel is used.
       * Pixels whose coordinate byte is 0 count as background and get a fixed dark color in all
       * three outputs.
       */
      private void doMarble(boolean update_turb, boolean update_stripes) {
            int offset = 0;
            int x, y;
            // Computed once per call: amp*freq scales turbulence in the combined image, and
            // amp/255 scales it for the turbulence view.
            double amp_freq = amp * freq;
            double amp_255 = amp / 255;
            // maps the 0..255 range onto the 1024-entry lookup table
            double k_255 = 1024.0 / 255.0;
            for ( y=0;  y<turbsrc_r.height;  y++ )
            {
                  for ( x=0;  x<turbsrc_r.width;  x++ )
                  {
                        double world_x = colorpoint_r.pix[offset] & 0xff;
                        if ( world_x > 0.0 )
                        {
                              int shade = shaded_r.pix[offset] & 0xff;
                              int t = (turbsrc_r.pix[offset]&0xff) - 128; // [-128,128)
                              double s;
                              // Base phase, reversed so that world_x 255 gives 0.
                              double x_times_freq = (255.0 - world_x) * freq;

                              if ( update_turb )
                              {
                                    // The turbulence view centres t around 0.5 brightness. With
                                    // amp 0.8, t=127 gives 127*0.8/255+0.5 ≈ 0.898, and times
                                    // shade 200 that is about 179. The clamp keeps large
                                    // amplitudes inside 0..255.
                                    s = (t * amp_255) + 0.5;
                                    int dst_c = (int)(s * shade);
                                    if ( dst_c < 0 ) dst_c = 0;
                                    if ( dst_c > 255 ) dst_c = 255;
                                    // Multiplying by 0x10101 copies the gray byte into the red,
                                    // green and blue bytes.
                                    dst_c *= 0x10101;
                                    turb_r.pix[offset] = 0xff000000 | dst_c;
                              }

                              if ( update_stripes )
                              {
                                    // Stripes ignore turbulence. With freq 4, world_x 191 gives
                                    // 64*4*1024/255 ≈ 1028, and & 0x3ff wraps it to index 4.
                                    int i = ((int)(x_times_freq * k_255)) & 0x3ff;
                                    s = marbleLUT[i];
                                    // LUT values lie in 0..1 and shade in 0..255, so no clamp is
                                    // needed.
                                    int dst_c = (int)(s * shade);
                                    dst_c *= 0x10101;
                                    stripes_r.pix[offset] = 0xff000000 | dst_c;
                              }

                              // Adding t*amp*freq equals shifting world_x by t*amp before
                              // multiplying by freq. The turbulence bend is therefore measured in
                              // coordinate units and does not change with freq.
                              int i = ((int)((x_times_freq + t*amp_freq) * k_255)) & 0x3ff;
                              s = marbleLUT[i];
                              int dst_c = (int)(s * shade);
                              dst_c *= 0x10101;
                              result_r.pix[offset] = 0xff000000 | dst_c;
                        }
                        else
                        {
                              stripes_r.pix[offset] = 0xff203040;
                              result_r.pix[offset] = 0xff203040;
                              turb_r.pix[offset] = 0xff203040;
                        }
                        offset++;
                  }
            }
            
            // Images whose flag is false keep their previous Image object; the MemoryImageSource
            // scans each raster's array with a row stride equal to its width.
            if ( update_turb )
                  turb = createImage(new MemoryImageSource(turbsrc_r.width, turbsrc_r.height,
                                                           turb_r.pix, 0, turbsrc_r.width));

            if ( update_stripes )
                  stripes = createImage(new MemoryImageSource(turbsrc_r.width, turbsrc_r.height,
                                                              stripes_r.pix, 0, turbsrc_r.width));

            result = createImage(new MemoryImageSource(turbsrc_r.width, turbsrc_r.height,
                                                       result_r.pix, 0, turbsrc_r.width));
      }

      /**
       * Maps a model index to a file base name, keeping "cube" when no case matches. Loads three
       * GIFs relative to the document base and blocks on each tracker ID. Then it allocates six
       * rasters sized from turbsrc and copies the pixels in. colorpoint and shaded are grabbed at
       * turbsrc's size, so the three GIFs are expected to share dimensions. Interruptions are
       * swallowed and loading continues.
       */
      private void LoadModel(int m) {
            String nameBase = "cube";
            String imageName;

            switch ( m )
            {
                  case 0: nameBase = "cube";        break;
                  case 1: nameBase = "sphere";      break;
                  case 2: nameBase = "boxes";       break;
                  case 3: nameBase = "shape2";      break;
                  case 4: nameBase = "fractbox";    break;
                  case 5: nameBase = "rock";        break;
            }

            // fetch images
            imageName = "./Models/" + nameBase + "_turb.gif";
            showStatus("Image: " + imageName);
            turbsrc = getImage(getDocumentBase(), imageName);
            tracker.addImage(turbsrc, 0);

            imageName = "./Models/" + nameBase + "_x.gif";
            showStatus("Image: " + imageName);
            colorpoint = getImage(getDocumentBase(), imageName);
            tracker.addImage(colorpoint, 1);
                 
            imageName = "./Models/" + nameBase + "_shaded.gif";
            showStatus("Image: " + imageName);
            shaded  = getImage(getDocumentBase(), imageName);
            tracker.addImage(shaded, 2);

            // wait
            try {
                  tracker.waitForID(0);
            } catch (InterruptedException e) { }
            try {
                  tracker.waitForID(1);
            } catch (InterruptedException e) { }
            try {
                  tracker.waitForID(2);
            } catch (InterruptedException e) { }

            // getWidth and getHeight return -1 while an image's size is unknown, which is why the
            // tracker waits come first.
            turbsrc_r = new Raster(turbsrc.getWidth(this), turbsrc.getHeight(this));
            colorpoint_r = new Raster(turbsrc.getWidth(this), turbsrc.getHeight(this));
            shaded_r = new Raster(turbsrc.getWidth(this), turbsrc.getHeight(this));
            turb_r = new Raster(turbsrc.getWidth(this), turbsrc.getHeight(this));
            stripes_r = new Raster(turbsrc.getWidth(this), turbsrc.getHeight(this));
            result_r = new Raster(turbsrc.getWidth(this), turbsrc.getHeight(this));

            PixelGrabber pg;
            // grabPixels blocks until the image's pixels are copied into the raster array as ARGB
            // ints.
            pg = new PixelGrabber(turbsrc, 0, 0, turbsrc_r.width, turbsrc_r.height,
                  turbsrc_r.pix, 0, turbsrc_r.width);
            try {
                  pg.grabPixels();
            } catch (InterruptedException e) { }
            pg = new PixelGrabber(colorpoint, 0, 0, turbsrc_r.width, turbsrc_r.height,
                  colorpoint_r.pix, 0, turbsrc_r.width);
            try {
                  pg.grabPixels();
            } catch (InterruptedException e) { }
            pg = new PixelGrabber(shaded, 0, 0, turbsrc_r.width, turbsrc_r.height,
                  shaded_r.pix, 0, turbsrc_r.width);
            try {
                  pg.grabPixels();
            } catch (InterruptedException e) { }
      }
}
