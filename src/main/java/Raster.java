/**
 * Fixed-size image buffer of width*height ARGB int pixels in row-major order.
 */
class Raster {
    public int width;
    public int height;
    public int [] pix;

    public Raster(int w, int h) {
        width = w;
        height = h;
        pix = new int[w * h];
    }

    public int size() {
        return width*height;
    }
}
