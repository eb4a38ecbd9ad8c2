// A stand-in for a browser's applet viewer, which browsers and JDK 17 no longer have:
// it creates Marble, hands it this stub and context, and shows it in a window.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletViewer implements AppletStub, AppletContext {
      public static void main(String [] args) {
            Marble marble = new Marble();
            marble.setStub(new AppletViewer());
            marble.setPreferredSize(new Dimension(540, 252));

            Frame frame = new Frame("Marble");
            frame.addWindowListener(new WindowAdapter() {
                  public void windowClosing(WindowEvent e) {
                        System.exit(0);
                  }
            });
            frame.add(marble);
            marble.init();
            marble.start();
            frame.pack();
            frame.setVisible(true);
      }

      // AppletStub: the folder that the viewer was started in is the document base
      public URL getDocumentBase() {
            try {
                  return Paths.get("").toAbsolutePath().toUri().toURL();
            } catch (MalformedURLException e) {
                  return null;
            }
      }

      public URL getCodeBase() {
            return getDocumentBase();
      }

      public AppletContext getAppletContext() {
            return this;
      }

      public boolean isActive() {
            return true;
      }

      /**
       * Every parameter lookup gives null here, whereas a browser's applet viewer returns the
       * value of the matching PARAM tag.
       */
      public String getParameter(String name) {
            return null;
      }

      public void appletResize(int width, int height) {
      }

      // AppletContext
      public Image getImage(URL url) {
            return Toolkit.getDefaultToolkit().getImage(url);
      }

      /**
       * Status text goes to standard output here, not to a status bar.
       */
      public void showStatus(String status) {
            System.out.println(status);
      }

      public AudioClip getAudioClip(URL url) {
            return null;
      }

      public Applet getApplet(String name) {
            return null;
      }

      public Enumeration<Applet> getApplets() {
            return Collections.emptyEnumeration();
      }

      public void showDocument(URL url) {
      }

      public void showDocument(URL url, String target) {
      }

      public void setStream(String key, InputStream stream) {
      }

      public InputStream getStream(String key) {
            return null;
      }

      public Iterator<String> getStreamKeys() {
            return Collections.emptyIterator();
      }
}
