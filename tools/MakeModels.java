// Writes the model images that Marble loads, Models/NAME_x.gif, NAME_shaded.gif and NAME_turb.gif,
// 160 x 160 grey: ray-marches each shape from one view with one light.
// Run from the project root: java tools/MakeModels.java
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import javax.imageio.ImageIO;

public class MakeModels {
      static final int SIZE = 160;
      /**
       * All three axes are unit vectors, and each is perpendicular to the others: (1,1,1)·(1,0,-1)
       * = 0, (1,1,1)·(-1,2,-1) = 0 and (1,0,-1)·(-1,2,-1) = 0.
       */
      static final double [] EYE = unit(1, 1, 1);
      static final double [] RIGHT = unit(1, 0, -1);
      static final double [] UP = unit(-1, 2, -1);
      static final double [] LIGHT = unit(0.6, 1, 0.4);
      /**
       * The 256-entry permutation is stored twice. perm[perm[a] + b] with a and b up to 255 then
       * reaches at most index 510 without wrapping.
       */
      static final int [] perm = new int[512];
      static final double [] lattice = new double[256];

      public static void main(String [] args) throws Exception {
            // The fixed seed makes every run write the same noise, so the turbulence images come
            // out the same each time.
            Random random = new Random(1);
            for ( int i=0; i<256; i++ )
            {
                  perm[i] = i;
                  lattice[i] = random.nextDouble() * 2 - 1;
            }
            // Fisher–Yates shuffle: each slot from 255 down to 1 swaps with a random slot at or
            // below it.
            for ( int i=255; i>0; i-- )
            {
                  int j = random.nextInt(i + 1), k = perm[i];
                  perm[i] = perm[j];
                  perm[j] = k;
            }
            for ( int i=0; i<256; i++ )
                  perm[i + 256] = perm[i];

            new File("Models").mkdirs();
            String [] names = { "cube", "sphere", "boxes", "shape2", "fractbox" };
            for ( int m=0; m<names.length; m++ )
                  write(m, names[m]);
      }

      static void write(int model, String name) throws Exception {
            BufferedImage xs = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
            BufferedImage shades = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
            BufferedImage turbs = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
            for ( int py=0; py<SIZE; py++ )
            {
                  for ( int px=0; px<SIZE; px++ )
                  {
                        // Maps the pixel centre to a view-plane coordinate in [-1.8, 1.8]. For px
                        // = 0: (0 - 80 + 0.5) / 80 * 1.8 = -1.78875. v subtracts py, so row 0 is
                        // the top.
                        double u = (px - SIZE / 2 + 0.5) / (SIZE / 2) * 1.8;
                        double v = (SIZE / 2 - py - 0.5) / (SIZE / 2) * 1.8;
                        double [] p = new double[3];
                        // The ray starts 4 units out along EYE and always moves along -EYE, so the
                        // view is orthographic.
                        for ( int i=0; i<3; i++ )
                              p[i] = 4 * EYE[i] + u * RIGHT[i] + v * UP[i];
                        // march along the view direction until the surface is reached
                        double d = 1;
                        // Each step moves 0.9 of the distance bound, which keeps it short of the
                        // surface. The march stops on a hit (d within 1e-4), after 300 steps, or
                        // once the point is more than 4 units past the origin along -EYE, which
                        // counts as a miss.
                        for ( int step=0; step<300 && d > 1e-4 && dot(p, EYE) > -4; step++ )
                        {
                              d = shape(model, p[0], p[1], p[2]);
                              for ( int i=0; i<3; i++ )
                                    p[i] -= 0.9 * d * EYE[i];
                        }
                        // Missed pixels are left at 0 in all three images, which MarbleTest treats
                        // as background.
                        if ( d > 1e-4 )
                              continue;

                        double e = 1e-3;
                        // Central differences over ±1e-3 on each axis approximate the distance
                        // gradient, which unit() turns into the surface normal.
                        double [] n = unit(
                              shape(model, p[0] + e, p[1], p[2]) - shape(model, p[0] - e, p[1], p[2]),
                              shape(model, p[0], p[1] + e, p[2]) - shape(model, p[0], p[1] - e, p[2]),
                              shape(model, p[0], p[1], p[2] + e) - shape(model, p[0], p[1], p[2] - e));
                        // Maps p[0] from [-1.1, 1.1] onto [1, 255]. For example, p[0] = 0 gives 1
                        // + 0.5 * 254 = 128.
                        int x = (int)(1 + (p[0] + 1.1) / 2.2 * 254);
                        // Lambert lighting over an ambient of 40. A face turned away from the
                        // light gets 40, and one facing it squarely gets 255.
                        int shade = (int)(40 + 215 * Math.max(0, dot(n, LIGHT)));
                        int t = (int)(128 + 60 * turbulence(p[0], p[1], p[2]));
                        // The lower clamp of 1 keeps every hit nonzero, so 0 stays reserved for
                        // background.
                        xs.getRaster().setSample(px, py, 0, Math.max(1, Math.min(255, x)));
                        shades.getRaster().setSample(px, py, 0, shade);
                        // The turbulence sum can approach ±3.75, and 60 times that is ±225 around
                        // 128, so t is clamped to 0–255.
                        turbs.getRaster().setSample(px, py, 0, Math.max(0, Math.min(255, t)));
                  }
            }
            ImageIO.write(xs, "gif", new File("Models/" + name + "_x.gif"));
            ImageIO.write(shades, "gif", new File("Models/" + name + "_shaded.gif"));
            ImageIO.write(turbs, "gif", new File("Models/" + name + "_turb.gif"));
      }

      // distance from (x, y, z) to the model's surface, negative inside; no more than the true distance
      static double shape(int model, double x, double y, double z) {
            switch ( model )
            {
                  case 0:
                        // Model 0 is a cube of half-size 0.9. Model 1 is the unit sphere.
                        return box(x, y, z, 0.9, 0.9, 0.9);
                  case 1:
                        return Math.sqrt(x*x + y*y + z*z) - 1;
                  case 2:
                        // min of the distances gives the union of the three boxes.
                        return Math.min(box(x + 0.4, y + 0.5, z + 0.3, 0.55, 0.5, 0.55),
                              Math.min(box(x - 0.55, y + 0.7, z - 0.45, 0.35, 0.3, 0.35),
                                       box(x + 0.1, y - 0.35, z + 0.2, 0.3, 0.35, 0.3)));
                  case 3:
                        // max with 0.5 - r removes a radius-0.5 cylinder along the z axis from the
                        // cube.
                        return Math.max(box(x, y, z, 0.9, 0.9, 0.9), 0.5 - Math.sqrt(x*x + y*y));
                  default:
                        // Menger sponge: at each level a cross of square holes a third as wide
                        double d = box(x, y, z, 1, 1, 1);
                        double s = 1;
                        for ( int level=0; level<3; level++ )
                        {
                              double [] r = new double[3];
                              double [] q = { x, y, z };
                              for ( int i=0; i<3; i++ )
                              {
                                    // a is q * s folded into [-1, 1) with period 2. r = |1 - 3|a||
                                    // then drops below 1 for |a| between 0 and 2/3.
                                    double a = q[i] * s - 2 * Math.floor(q[i] * s / 2) - 1;
                                    r[i] = Math.abs(1 - 3 * Math.abs(a));
                              }
                              s *= 3;
                              // c is below 1 only where both r values of some pair of axes are
                              // below 1. Since d is a max, a point stays inside only where (c - 1)
                              // / s is negative. The division uses the already-tripled s (3, 9,
                              // then 27), matching the finer pattern at each level.
                              double c = Math.min(Math.max(r[0], r[1]), Math.min(Math.max(r[1], r[2]), Math.max(r[2], r[0])));
                              d = Math.max(d, (c - 1) / s);
                        }
                        return d;
            }
      }

      static double box(double x, double y, double z, double bx, double by, double bz) {
            // q is how far the point lies past each face. Outside, the distance is the length of
            // q's positive parts. Inside, it is the largest q, which is negative.
            double qx = Math.abs(x) - bx, qy = Math.abs(y) - by, qz = Math.abs(z) - bz;
            double outside = Math.sqrt(Math.pow(Math.max(qx, 0), 2) + Math.pow(Math.max(qy, 0), 2) + Math.pow(Math.max(qz, 0), 2));
            return outside + Math.min(Math.max(qx, Math.max(qy, qz)), 0);
      }

      // solid turbulence: value noise summed over four octaves
      static double turbulence(double x, double y, double z) {
            double sum = 0;
            // Four octaves, f = 1, 2, 4 and 8, with weights 2, 1, 0.5 and 0.25.
            for ( double f=1; f<=8; f*=2 )
                  sum += noise(x * f, y * f, z * f) / f * 2;
            return sum;
      }

      static double noise(double x, double y, double z) {
            // Flooring and then masking with & 255 puts every cell, negative ones included, on the
            // 256-cell lattice. For example, -1 & 255 is 255.
            int ix = (int)Math.floor(x), iy = (int)Math.floor(y), iz = (int)Math.floor(z);
            double sum = 0;
            for ( int c=0; c<8; c++ )
            {
                  // The bits of c pick the corner: c = 5 gives dx = 1, dy = 0, dz = 1.
                  int dx = c & 1, dy = (c >> 1) & 1, dz = c >> 2;
                  // The eight weights sum to 1, so the result is a blend of lattice values in [-1,
                  // 1).
                  double w = fade(x - ix, dx) * fade(y - iy, dy) * fade(z - iz, dz);
                  sum += w * lattice[perm[perm[perm[(ix + dx) & 255] + ((iy + dy) & 255)] + ((iz + dz) & 255)]];
            }
            return sum;
      }

      static double fade(double f, int corner) {
            // Smoothstep, 3f² - 2f³. The weights for corner 0 and corner 1 add to 1.
            f = f * f * (3 - 2 * f);
            return corner == 1 ? f : 1 - f;
      }

      static double dot(double [] a, double [] b) {
            return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
      }

      static double [] unit(double x, double y, double z) {
            double l = Math.sqrt(x*x + y*y + z*z);
            return new double[] { x / l, y / l, z / l };
      }
}
