package cn.com.lannevel.know;

import java.util.ArrayList;
import java.util.List;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;

/**
 * Reads the band-1 value under one map point from each raster in rasterPaths.
 */
public class ImageValue {
	private List<String> rasterPaths;

	public ImageValue(List<String> _rasterPaths) {
		gdal.AllRegister();
		gdal.SetConfigOption("GDAL_FILENAME_IS_UTF8", "YES");
		rasterPaths = _rasterPaths;
	}

	/**
	 * 根据坐标获取影像属性值，以列表进行存储
	 * 
	 * @param x x坐标
	 * @param y y坐标
	 * @return 点位在各影像第一波段对应的像元值列表
	 */
	public List<Object> getImageValueByXY(double x, double y) {
		List<Object> values = new ArrayList<Object>();
		// The result has one entry per path, in list order. Each dataset is opened and closed
		// within its own iteration.
		for (int i = 0; i < rasterPaths.size(); i++) {
			// 获得指定文件路径的栅格数据文件
			Dataset ds = gdal.Open(rasterPaths.get(i), gdalconstConstants.GA_ReadOnly);
			float[] bandValues = new float[1];
			double[] transform = ds.GetGeoTransform();
			int[] pixel = world2Pixel(transform, x, y);
			int[] bands = { 1 };
			// Reading as Float32 turns every band type into a Float entry; a point outside the
			// raster fails the read and gives null.
			int result = ds.ReadRaster(pixel[0], pixel[1], 1, 1, 1, 1, gdalconstConstants.GDT_Float32, bandValues, bands);
			values.add(result == gdalconstConstants.CE_None ? bandValues[0] : null);
			// 释放影像对象
			ds.delete();
		}
		return values;
	}

	/**
	 * 投影坐标转像元坐标
	 * 
	 * @param geoMatrix 地理转换参数
	 * @param x
	 * @param y
	 * @return
	 */
	private int[] world2Pixel(double[] geoMatrix, double x, double y) {
		int[] pixels = new int[2];
		// Gives the pixel that holds the point. With origin 100 and size 10, x 116 gives column 1.
		pixels[0] = (int) Math.floor((x - geoMatrix[0]) / geoMatrix[1]);
		pixels[1] = (int) Math.floor((geoMatrix[3] - y) / geoMatrix[1]);
		return pixels;
	}
}
