package cn.com.lannevel.know;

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
        ImageValue imageValue = new ImageValue(Arrays.asList(TestData.raster(tmp.getRoot(), "a.tif", 1, 100, 200, 9),
                TestData.raster(tmp.getRoot(), "b.tif", 3, 100, -4)));

        assertEquals(Arrays.asList((Object) 200f, -4f), imageValue.getImageValueByXY(1100, 2900));
    }
}
