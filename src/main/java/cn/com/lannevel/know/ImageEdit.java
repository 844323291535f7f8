package cn.com.lannevel.know;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.gdal.gdal.Band;
import org.gdal.gdal.BuildVRTOptions;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;

/**
 * 栅格要素编辑
 *
 */
public class ImageEdit {
	/**
	 * 构造函数
	 */
	public ImageEdit() {
		// Registering every driver here lets each method open files without its own setup, and the
		// UTF-8 option makes GDAL treat Java path strings as UTF-8.
		gdal.AllRegister();
		gdal.SetConfigOption("GDAL_FILENAME_IS_UTF8", "YES");
	}

	/**
	 * 构建金字塔
	 * 
	 * @param file 待处理文件
	 * @return 影像范围
	 */
	public double[] buildOverView(String file) {
		Dataset ds = gdal.Open(file, gdalconstConstants.GA_ReadOnly);
		// 根据地理转换参数，计算影像范围（minX, minY, maxX, maxY）
		double[] transform = ds.GetGeoTransform();
		int xsize = ds.GetRasterXSize();
		int ysize = ds.getRasterYSize();
		// Example: origin (100, 500), pixel size 10 and -10, 20 by 30 pixels gives minX 100, minY
		// 200, maxX 300, maxY 500. The rotation terms at indices 2 and 4 are ignored.
		double[] extent = { transform[0], transform[3] + transform[5] * ysize, transform[0] + transform[1] * xsize,
				transform[3] };
		// 设置金字塔各层的缩放级别
		int[] levels = { 2, 4, 8, 16 };
		// 构建金字塔层
		ds.BuildOverviews("nearest", levels);
		// 强制将缓冲的数据写入到磁盘
		ds.FlushCache();
		// 释放影像对象，将该影像关闭
		ds.delete();
		return extent;
	}

	/**
	 * 根据多边形修改栅格影像，将多边形范围内的像元值写回原影像
	 * 
	 * @param file  待处理的影像路径地址
	 * @param geom  多边形几何体几何对象
	 * @param value 修改后的像元值
	 * @return 修改成功与否
	 */
	public Boolean updateValue(String file, Geometry geom, int value) {
		// 创建内存矢量数据存储对象
		Driver memDrv = ogr.GetDriverByName("Memory");
		// 通过内存存储驱动创建内存矢量数据源对象
		DataSource source = memDrv.CreateDataSource("");
		// 在数据源对象中构建矢量图层Layer
		Layer layer = source.CreateLayer("temp");
		// 根据图层数据结构，定义要素对象
		FeatureDefn def = layer.GetLayerDefn();
		// 根据图层定义对象创建要素对象
		Feature oFeature = new Feature(def);
		// 设置要素几何
		oFeature.SetGeometry(geom);
		// 设置要素ID
		oFeature.SetFID(1);
		// 将要素添加到矢量图层中
		layer.CreateFeature(oFeature);
		// 将待处理的影像进行打开
		Dataset ds = gdal.Open(file, gdalconstConstants.GA_Update);
		// 取出第一个波段
		Band band = ds.GetRasterBand(1);
		// 获取波段的数据类型
		int datatype = band.getDataType();
		// 获取待处理影像的地理转换参数
		double[] dsTransform = ds.GetGeoTransform();
		// 获取分辨率，应该不存在图像为有旋转参数
		double resolution = dsTransform[1];
		// 获取矢量数据的范围范围，取最外围的矩形范围
		double[] extent = layer.GetExtent();
		// 根据分辨率、最外圈矩形范围计算待更新矢量范围对应的影像像元行列数
		int dx = (int) Math.round((extent[1] - extent[0]) / resolution);
		// Both axes use the x pixel size, so square pixels are assumed. A width of 95 at
		// resolution 10 rounds 9.5 up to 10 columns.
		int dy = (int) Math.round((extent[3] - extent[2]) / resolution);
		// 根据矢量数据最外圈矩形范围，重新建立影像地理转换参数
		double[] transform = { extent[0], resolution, 0, extent[3], 0, -resolution };
		// 获取内存影像驱动
		org.gdal.gdal.Driver memDriver = gdal.GetDriverByName("MEM");
		// 无法确定driver类型及可用的选项，故设置为空
		String[] options = new String[0];
		// 创建单波段的内存影像
		Dataset dataset = memDriver.Create("", dx, dy, 1, datatype, options);
		// 设置地理转换参数
		dataset.SetGeoTransform(transform);
		// 更新编辑影像像元值
		int[] bands = { 1 };
		// One burn value per entry in bands.
		double[] values = { value };
		// 获取待更新影像块儿的左上角地理坐标在原始影像中对应的像元坐标
		int[] start = world2Pixel(dsTransform, extent[0], extent[3]);
		// A double buffer holds every band type. The temporary raster starts as a copy of the
		// rectangle, so the cells outside the polygon keep their values.
		double[] dataArray = new double[dx * dy];
		ds.ReadRaster(start[0], start[1], dx, dy, dx, dy, gdalconstConstants.GDT_Float64, dataArray, bands);
		dataset.WriteRaster(0, 0, dx, dy, dx, dy, gdalconstConstants.GDT_Float64, dataArray, bands);
		// 针对临时的图像，进行矢量数据的影像化
		gdal.RasterizeLayer(dataset, bands, layer, values);
		// 获取已更新的数据，并写到文件中
		dataset.ReadRaster(0, 0, dx, dy, dx, dy, gdalconstConstants.GDT_Float64, dataArray, bands);
		ds.WriteRaster(start[0], start[1], dx, dy, dx, dy, gdalconstConstants.GDT_Float64, dataArray, bands, 0, 0, 0);
		dataset.delete();
		source.delete();
		// 将原始影像重新创建金字塔
		int[] levels = { 2, 4, 8, 16, 32 };
		// 构建金字塔层
		ds.BuildOverviews("nearest", levels);
		// 关闭影像，保存数据
		ds.FlushCache();
		// Closing the dataset writes the edits and the new overviews to the file.
		ds.delete();
		return true;
	}

	/**
	 * 修改针对某个点，修改成对应的值该方法不完备，修改的最终地图会出现锯齿，栅格不能这么改，适合单多边形这类数据
	 * 
	 * @param file  待修改影像文件
	 * @param x     x坐标
	 * @param y     y坐标
	 * @param value 更改后的像元值
	 * @return
	 */
	public Boolean updateValue(String file, double x, double y, short value) {
		// Opened for update because the fill writes straight into band 1.
		Dataset ds = gdal.Open(file, gdalconstConstants.GA_Update);
		// 取出第一个波段
		Band band = ds.GetRasterBand(1);
		// 获取地理转换参数
		double[] transform = ds.GetGeoTransform();
		// 获取点位像元位置: world2Pixel rounds, so the point moves back half a pixel to give the
		// pixel that holds it.
		int[] start = world2Pixel(transform, x - transform[1] / 2, y + transform[1] / 2);
		// 修改相应的像元数据范围
		fill(file, band, start[0], start[1], value, transform);
		// 关闭影像，保存数据
		ds.FlushCache();
		ds.delete();
		return true;
	}

	/**
	 * 像元坐标转投影坐标
	 * 
	 * @param geoMatrix
	 * @param x
	 * @param y
	 * @return
	 */
	private double[] pixel2World(double[] geoMatrix, int x, int y) {
		double[] coords = new double[2];
		coords[0] = geoMatrix[0] + x * geoMatrix[1];
		// Like world2Pixel, this assumes north-up square pixels. Pixel (3, 2) with origin (100,
		// 500) and size 10 gives (130, 480).
		coords[1] = geoMatrix[3] - y * geoMatrix[1];
		return coords;
	}

	/**
	 * 投影坐标转像元坐标
	 * 
	 * @param geoMatrix
	 * @param x
	 * @param y
	 * @return
	 */
	private int[] world2Pixel(double[] geoMatrix, double x, double y) {
		int[] pixels = new int[2];
		// This rounds to the nearest pixel index. With origin 100 and size 10, x 114 gives 1.4,
		// which becomes column 1.
		pixels[0] = (int) Math.round((x - geoMatrix[0]) / geoMatrix[1]);
		pixels[1] = (int) Math.round((geoMatrix[3] - y) / geoMatrix[1]);
		return pixels;
	}

	/**
	 * 从种子像元出发，用栈以深度优先方式填充像元值相同的连通区域，并将修改的像元另存为影像
	 * 
	 * @param file     影像文件，修改的像元存为同名加1的tif，并与其合成同名vrt
	 * @param band     渲染的波段
	 * @param x        x像元坐标
	 * @param y        y像元坐标
	 * @param newvalue 新像元值
	 * @param dsTransform 地理转换参数
	 */
	private void fill(String file, Band band, int x, int y, short newvalue, double[] dsTransform) {
		// 获取修改像元范围的像元值
		short value = -1;
		Point p = new Point(x, y);
		List<Point> coords = new ArrayList<Point>();
		LinkedList<Point> list = new LinkedList<Point>();
		// 将点加入到双边队列中
		list.push(p);
		short[] data = new short[1];
		// 用newvalue来填充新的像元数据
		short[] newdata = new short[] { newvalue };
		band.ReadRaster(x, y, 1, 1, data);
		value = data[0];
		// The bounds start inverted, so the first filled pixel sets all four of them.
		int[] extent = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		// An explicit stack keeps large regions from exhausting the call stack.
		while (!list.isEmpty()) {
			// 弹出栈顶的值，并读取出像元值
			Point p1 = list.pop();
			// 跳过影像范围之外的像元
			if (p1.x < 0 || p1.y < 0 || p1.x >= band.getXSize() || p1.y >= band.getYSize()) {
				// Neighbours are pushed without bounds checks, so they are filtered here when
				// popped.
				continue;
			}
			band.ReadRaster(p1.x, p1.y, 1, 1, data);
			// Written pixels now equal newvalue, so they are never filled twice, even when several
			// neighbours push them. If the seed already equals newvalue, nothing is filled.
			if (data[0] == value && data[0] != newvalue) {
				if (extent[0] > p1.x) {
					extent[0] = p1.x;
				}
				if (extent[1] > p1.y) {
					extent[1] = p1.y;
				}
				if (extent[2] < p1.x) {
					extent[2] = p1.x;
				}
				if (extent[3] < p1.y) {
					extent[3] = p1.y;
				}
				coords.add(p1);
				// 重新写入新的像元数据
				band.WriteRaster(p1.x, p1.y, 1, 1, newdata);
				// 把这个像素上下左右四个点分别加入到栈里
				list.push(new Point(p1.x - 1, p1.y));
				list.push(new Point(p1.x + 1, p1.y));
				list.push(new Point(p1.x, p1.y - 1));
				list.push(new Point(p1.x, p1.y + 1));
			}
		}
		// Nothing was filled, so there is nothing to save.
		if (coords.isEmpty()) {
			return;
		}
		// 设置最后改制区域的范围影响块儿
		int dx = extent[2] - extent[0] + 1;
		// The bounds are inclusive, so columns 5 to 7 give dx 3.
		int dy = extent[3] - extent[1] + 1;
		// 创建影像对象
		org.gdal.gdal.Driver drv = gdal.GetDriverByName("GTIFF");
		// 无法确定driver类型及可用的选项，故设置为空
		String[] options = new String[0];
		// 创建影像文件，类型与原波段相同。Example: a.tif gives a1.tif and a.vrt.
		String base = file.replaceFirst("\\.[^.\\\\/]*$", "");
		Dataset dataset = drv.Create(base + "1.tif", dx, dy, 1, band.getDataType(), options);
		// 获取新影像的地理参数，左上角坐标进行改变，其余不变
		double[] startpos = pixel2World(dsTransform, extent[0], extent[1]);
		// Only the origin moves to the top-left filled pixel. The pixel size and rotation terms
		// are kept.
		double[] transform = { startpos[0], dsTransform[1], dsTransform[2], startpos[1], dsTransform[4], dsTransform[5] };
		dataset.SetGeoTransform(transform);
		band = dataset.GetRasterBand(1);
		// 定义以像元值0填充，设置数据缺失值NoData为0
		band.Fill(0);
		band.SetNoDataValue(0);
		// 将需要改动的像元数据逐点写入到新影像
		for (int i = 0; i < coords.size(); i++) {
			Point pnt = coords.get(i);
			int xpos = pnt.x - extent[0];
			int ypos = pnt.y - extent[1];
			band.WriteRaster(xpos, ypos, 1, 1, newdata);
		}
		dataset.FlushCache();
		dataset.delete();

		Vector<String> sets = new Vector<>();
		Vector<String> ops = new Vector<>();
		sets.add(file);
		// This file is listed second, so where both sources cover a cell, its pixels are drawn
		// over the first file.
		sets.add(base + "1.tif");
		// Zeros in the sources are treated as transparent when the VRT is built.
		ops.add("vrtnodata");
		ops.add("0");
		BuildVRTOptions op = new BuildVRTOptions(ops);
		// Closing the VRT writes it to disk.
		gdal.BuildVRT(base + ".vrt", sets, op).delete();
	}
}
