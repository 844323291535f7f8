package cn.com.lannevel.know;

import static org.gdal.gdalconst.gdalconstConstants.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClipImageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tilesEachPolygonInsideEveryRaster() {
        File dir = tmp.getRoot();
        new File(dir, "tempdata").mkdir();
        // b is 950 pixels across, so its valid area ends at x 2880, before the fourth polygon.
        List<String> rasters = Arrays.asList(TestData.raster(dir, "a.tif", GDT_Byte, 1000, 200, 100, 50),
                TestData.raster(dir, "b.tif", GDT_Byte, 950, 10, 20, 30));
        String shp = TestData.shapefile(dir,
                "POLYGON ((1800 1500, 2800 1500, 2800 1800, 1800 1800, 1800 1500))",
                "POLYGON ((1200 1200, 1600 1600, 1600 1200, 1200 1600, 1200 1200))",
                "POLYGON ((1100 2500, 1110 2500, 1110 2510, 1100 2510, 1100 2500))",
                "POLYGON ((2900 1500, 2960 1500, 2960 1560, 2900 1560, 2900 1500))",
                "POLYGON ((1030 2000, 1090 2000, 1090 2060, 1030 2060, 1030 2000))");
        String out = new File(dir, "out").getPath();

        ArrayList<ImagetileInfo> tiles = new ClipImage(dir.getPath() + File.separator, rasters, shp)
                .processImage(out, 0, 5, 200);

        // The square, buffered by 5 to 505 pixels, makes two tiles of 200 or more; the bowtie is
        // repaired and tiled; the small square (10 pixels buffered) and the polygon outside b are not;
        // the square near the left edge makes one tile.
        List<String> ids = new ArrayList<String>();
        for (ImagetileInfo tile : tiles) {
            ids.add(tile.getId());
        }
        assertEquals(Arrays.asList("0_x_0y_0", "0_x_1y_0", "1_x_0y_0", "3_x_0y_0"), ids);
        assertArrayEquals(new double[] { 1795, 2300, 1495, 1805 }, tiles.get(0).getExtent(), 1e-9);
        assertArrayEquals(new double[] { 2300, 2805, 1495, 1805 }, tiles.get(1).getExtent(), 1e-9);
        for (String name : new String[] { "a", "b" }) {
            for (String id : ids) {
                assertTrue(new File(out, name + File.separator + id + ".tif").isFile());
                assertTrue(new File(out, name + "_preview" + File.separator + id + ".png").isFile());
                assertTrue(new File(out, name + "_gray" + File.separator + id + ".tif").isFile());
            }
        }
        // The tile is 155 rows high and its mask is widened to 200, so row 5 is outside the polygon.
        String tile = out + File.separator + "a" + File.separator + "0_x_0y_0.tif";
        assertEquals(117, TestData.pixel(tile, 1, 100, 5));
        assertEquals(200, TestData.pixel(tile, 1, 100, 100));

        // The gray tile is 300 by 300 with the 253 by 155 tile centred, 23 and 72 pixels in: its
        // surround is the gray of (200, 100, 50), (200 * 30 + 100 * 60 + 50 * 10) / 100 = 125, and its
        // origin the tile corner (1795, 1805) less those offsets on 2-unit pixels.
        String gray = out + File.separator + "a_gray" + File.separator + "0_x_0y_0.tif";
        for (int band = 1; band <= 3; band++) {
            assertEquals(125, TestData.pixel(gray, band, 0, 0));
        }
        assertEquals(200, TestData.pixel(gray, 1, 150, 150));
        double[] transform = TestData.geoTransform(gray);
        assertEquals(1795 - 23 * 2, transform[0], 1e-9);
        assertEquals(1805 + 72 * 2, transform[3], 1e-9);

        // Near the left edge the tile's 200-pixel mask starts 69 pixels left of the raster and its
        // 300-pixel gray surround 119: both are read from the raster where they overlap it.
        String edgeTile = out + File.separator + "a" + File.separator + "3_x_0y_0.tif";
        assertEquals(200, TestData.pixel(edgeTile, 1, 99, 99));
        String edgeGray = out + File.separator + "a_gray" + File.separator + "3_x_0y_0.tif";
        assertEquals(125, TestData.pixel(edgeGray, 1, 299, 0));
    }

    @Test
    public void missingInputsGiveNull() {
        File dir = tmp.getRoot();
        List<String> rasters = Arrays.asList(TestData.raster(dir, "a.tif", GDT_Byte, 100, 200, 100, 50));
        String shp = TestData.shapefile(dir, "POLYGON ((1050 2850, 1150 2850, 1150 2950, 1050 2950, 1050 2850))");
        String out = new File(dir, "out").getPath();

        assertNull(new ClipImage(dir.getPath(), rasters, dir.getPath() + "/none.shp").processImage(out, 0, 0, 256));
        assertNull(new ClipImage(dir.getPath(), Arrays.asList(dir.getPath() + "/none.tif"), shp)
                .processImage(out, 0, 0, 256));
    }
}
