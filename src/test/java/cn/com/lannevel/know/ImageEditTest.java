package cn.com.lannevel.know;

import static org.junit.Assert.*;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.ogr.ogr;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageEditTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildOverViewReturnsExtentAndAddsOverviews() {
        String file = TestData.raster(tmp.getRoot(), "a.tif", 1, 100, 5);

        double[] extent = new ImageEdit().buildOverView(file);

        assertArrayEquals(new double[] { 1000, 2800, 1200, 3000 }, extent, 0);
        Dataset ds = gdal.Open(file);
        assertEquals(4, ds.GetRasterBand(1).GetOverviewCount());
        ds.delete();
    }

    @Test
    public void updateValueBurnsThePolygon() {
        String file = TestData.raster(tmp.getRoot(), "a.tif", 1, 100, 200, 200, 200);

        // Pixel columns and rows 25 to 74.
        assertTrue(new ImageEdit().updateValue(file,
                ogr.CreateGeometryFromWkt("POLYGON ((1050 2850, 1150 2850, 1150 2950, 1050 2950, 1050 2850))"), 7));

        assertEquals(7, TestData.pixel(file, 1, 50, 50));
        assertEquals(200, TestData.pixel(file, 1, 80, 50));
    }

    @Test
    public void updateValueFillsTheRegionAroundThePoint() {
        String file = TestData.raster(tmp.getRoot(), "a.tif", 3, 60, 5);

        // Pixel (20, 20) lies in the region of 5 that the zero border bounds.
        assertTrue(new ImageEdit().updateValue(file, 1040, 2960, (short) 3));

        assertEquals(3, TestData.pixel(file, 1, 20, 20));
        assertEquals(3, TestData.pixel(file, 1, 49, 49));
        assertEquals(0, TestData.pixel(file, 1, 5, 5));
    }
}
