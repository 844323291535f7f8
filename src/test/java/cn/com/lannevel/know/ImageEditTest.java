package cn.com.lannevel.know;

import static org.gdal.gdalconst.gdalconstConstants.*;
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
        String file = TestData.raster(tmp.getRoot(), "a.tif", GDT_Byte, 100, 5);

        double[] extent = new ImageEdit().buildOverView(file);

        assertArrayEquals(new double[] { 1000, 2800, 1200, 3000 }, extent, 0);
        Dataset ds = gdal.Open(file);
        assertEquals(4, ds.GetRasterBand(1).GetOverviewCount());
        ds.delete();
    }

    @Test
    public void updateValueBurnsThePolygon() {
        String file = TestData.raster(tmp.getRoot(), "a.tif", GDT_Byte, 100, 200, 200, 200);

        // Pixel columns and rows 25 to 74.
        assertTrue(new ImageEdit().updateValue(file,
                ogr.CreateGeometryFromWkt("POLYGON ((1050 2850, 1150 2850, 1150 2950, 1050 2950, 1050 2850))"), 7));

        assertEquals(7, TestData.pixel(file, 1, 50, 50));
        assertEquals(200, TestData.pixel(file, 1, 80, 50));

        // Under a triangle on 32-bit data, the rest of its bounding box keeps the raster's values.
        file = TestData.raster(tmp.getRoot(), "b.tif", GDT_Int32, 100, 70000);
        new ImageEdit().updateValue(file,
                ogr.CreateGeometryFromWkt("POLYGON ((1050 2850, 1150 2850, 1050 2950, 1050 2850))"), 7);
        assertEquals(7, TestData.pixel(file, 1, 30, 70));
        assertEquals(70000, TestData.pixel(file, 1, 70, 30));
        assertEquals(70000, TestData.pixel(file, 1, 80, 50));
    }

    @Test
    public void updateValueFillsTheRegionAroundThePoint() {
        String file = TestData.raster(tmp.getRoot(), "a.tif", GDT_Int16, 60, 5);

        // The point lies in the right half of pixel (49, 20), the last column of the region of 5
        // that the zero border bounds.
        assertTrue(new ImageEdit().updateValue(file, 1099.5, 2960, (short) 300));

        assertEquals(300, TestData.pixel(file, 1, 20, 20));
        assertEquals(300, TestData.pixel(file, 1, 49, 49));
        assertEquals(0, TestData.pixel(file, 1, 5, 5));
        // The filled cells, from pixel (10, 10) on, are written beside the file, and a VRT lays
        // them over it.
        String base = file.substring(0, file.length() - ".tif".length());
        assertEquals(300, TestData.pixel(base + "1.tif", 1, 10, 10));
        assertEquals(300, TestData.pixel(base + ".vrt", 1, 20, 20));
        assertEquals(0, TestData.pixel(base + ".vrt", 1, 5, 5));
    }
}
