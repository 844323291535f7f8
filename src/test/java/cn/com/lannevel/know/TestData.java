/*
 * Writes GeoTIFF and shapefile fixtures with GDAL and OGR, and reads back single pixels and
 * geotransforms; each helper registers drivers first and closes its dataset with delete, so the
 * data is on disk before the test opens it.
 */
package cn.com.lannevel.know;

import java.io.File;
import java.util.Arrays;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;

/**
 * Test files made with GDAL's own drivers: rasters of size by size pixels of 2 units from (1000, 3000),
 * with a zero border of 10 pixels, and shapefiles of polygons.
 */
class TestData {
    static String raster(File dir, String name, int type, int size, int... bandValues) {
        gdal.AllRegister();
        String path = new File(dir, name).getPath();
        Dataset ds = gdal.GetDriverByName("GTiff").Create(path, size, size, bandValues.length, type);
        ds.SetGeoTransform(new double[] { 1000, 2, 0, 3000, 0, -2 });
        // Holds the inner block of (size - 20) squared values; with size 100 that is 80 by 80,
        // pixels 10 to 89, and a size below 20 makes the array length negative.
        int[] inside = new int[(size - 20) * (size - 20)];
        for (int i = 0; i < bandValues.length; i++) {
            Arrays.fill(inside, bandValues[i]);
            // Zeroing the whole band first leaves the 10-pixel border at 0 around the written
            // block.
            ds.GetRasterBand(i + 1).Fill(0);
            ds.GetRasterBand(i + 1).WriteRaster(10, 10, size - 20, size - 20, inside);
        }
        ds.delete();
        return path;
    }

    static String shapefile(File dir, String... wkts) {
        gdal.AllRegister();
        // Every call writes polygons.shp in dir, and its layer gets no attribute fields.
        String path = new File(dir, "polygons.shp").getPath();
        DataSource ds = ogr.GetDriverByName("ESRI Shapefile").CreateDataSource(path);
        Layer layer = ds.CreateLayer("polygons", null, ogr.wkbPolygon);
        for (String wkt : wkts) {
            Feature feature = new Feature(layer.GetLayerDefn());
            feature.SetGeometry(ogr.CreateGeometryFromWkt(wkt));
            layer.CreateFeature(feature);
        }
        ds.delete();
        return path;
    }

    static int pixel(String file, int band, int x, int y) {
        gdal.AllRegister();
        Dataset ds = gdal.Open(file);
        int[] value = new int[1];
        // x is the column and y the row, both as zero-based pixel offsets.
        ds.GetRasterBand(band).ReadRaster(x, y, 1, 1, value);
        ds.delete();
        return value[0];
    }

    static double[] geoTransform(String file) {
        gdal.AllRegister();
        Dataset ds = gdal.Open(file);
        double[] transform = ds.GetGeoTransform();
        ds.delete();
        return transform;
    }
}
