/*
 * Checks that ImageValue reads band 1 of each raster at a map point and returns the values as
 * floats in list order, with null for a raster that the point falls outside.
 */
package cn.com.lannevel.know;

import static org.gdal.gdalconst.gdalconstConstants.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageValueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsBandOneOfEachRasterInOrder() {
        String a = TestData.raster(tmp.getRoot(), "a.tif", GDT_Byte, 100, 200, 9);
        ImageValue imageValue = new ImageValue(Arrays.asList(a, TestData.raster(tmp.getRoot(), "b.tif", GDT_Int16, 100, -4)));

        // (1100, 2900) is pixel (50, 50) in both rasters; a's second band, valued 9, is not read.
        assertEquals(Arrays.asList((Object) 200f, -4f), imageValue.getImageValueByXY(1100, 2900));
        // The point lies in the right half of a's last valid column, 89, and beyond c's 60 columns.
        imageValue = new ImageValue(Arrays.asList(a, TestData.raster(tmp.getRoot(), "c.tif", GDT_Byte, 60, 5)));
        assertEquals(Arrays.asList((Object) 200f, null), imageValue.getImageValueByXY(1179.5, 2900));
    }
}
