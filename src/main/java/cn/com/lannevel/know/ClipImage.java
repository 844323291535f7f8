/*
 * Cuts a set of co-registered rasters into tiles around buffered polygon features. processImage
 * copies the first layer of a vector file into memory. It repairs invalid geometries through JTS
 * and buffers them, then intersects the layer with each raster's buffered valid-data outline from
 * getBoundary, so the surviving polygons lie inside the footprint of every raster. Each surviving
 * polygon's envelope is split into a grid of cells about clipwidth pixels wide. For every cell
 * that overlaps the polygon, clipRaster writes a masked GeoTIFF and a PNG preview per raster, and
 * clipGrayRaster writes a GeoTIFF whose pixels outside the polygon mask are gray. world2Pixel and
 * pixel2World assume a north-up grid with geoMatrix[1] as the pixel size on both axes.
 */
package cn.com.lannevel.know;

import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.gdal.gdal.Band;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;

public class ClipImage {
    Log logger = LogFactory.getLog(ClipImage.class);

    /**
     * 临时数据存储目录
     */
    private String workpath;
    /**
     * 栅格图像框文件名称列表
     */
    private List<String> rasterFileNames;
    /**
     * 灰度栅格图像文件名称列表
     */
    private List<String> grayRasterFileNames;
    /**
     * 栅格图像框文件路径列表
     */
    private List<String> rasterPaths;
    /**
     * shape文件路径
     */
    private String shpFilePath;

    /**
     * Shared by processImage and getBoundary to move an invalid OGR geometry into JTS as WKB for
     * SelfSnapProcess.validate and back again.
     */
    WKBReader reader = new WKBReader();
    WKBWriter writer = new WKBWriter();

    /**
     * 构造函数
     *
     * @param workpath      临时数据存储目录
     * @param rasterPaths   栅格图像框文件列表
     * @param shpFilePath   面矢量文件路径
     */
    public ClipImage(String workpath, List<String> rasterPaths, String shpFilePath) {
        // Builds base names parallel by index to rasterPaths: the trimmed file name without its
        // last extension, e.g. "/data/a.b.tif" gives "a.b" and "a.b_gray". A name with no dot
        // makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
        rasterFileNames = new ArrayList<String>();
        grayRasterFileNames = new ArrayList<String>();
        for(String filePath: rasterPaths) {
            File tempFile = new File(filePath.trim());
            String fileName = tempFile.getName();
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
            rasterFileNames.add(fileName);
            grayRasterFileNames.add(fileName + "_gray");
        }
        // gdal.Open later uses these entries as given, untrimmed, at the same index as
        // rasterFileNames.
        this.rasterPaths = rasterPaths;
        this.workpath = workpath;
        this.shpFilePath = shpFilePath;
    }

    /**
     * 执行函数
     *
     * @param outputPath        输出路径
     * @param imageBuffer       图像框扩大缓存距离
     * @param polygonBuffer     地物要素图斑缓存距离
     * @param clipwidth         裁剪的影像瓦块宽度（单位：像素）
     * @return 影像瓦块信息列表
     */
    public ArrayList<ImagetileInfo> processImage(String outputPath,  double imageBuffer, double polygonBuffer, int clipwidth) {
        // Returns null if the vector file, its first layer or any raster cannot be opened. If an
        // exception is thrown, it returns the tiles collected up to that point.
        ArrayList<ImagetileInfo> infolist = new ArrayList<ImagetileInfo>();

        try {
            // mkdir creates only the last directory level, so the parent of outputPath must
            // already exist.
            File file = new File(outputPath);
            if (!file.exists())
                file.mkdir();

            // The trailing separator is needed because the per-raster folders and the tile path
            // template are built by plain concatenation.
            if (!outputPath.endsWith(File.separator))
                outputPath += File.separator;

            // Registers all raster and vector drivers. GDAL_FILENAME_IS_UTF8 makes GDAL read the
            // Java path strings as UTF-8.
            gdal.AllRegister();
            ogr.RegisterAll();
            gdal.SetConfigOption("GDAL_FILENAME_IS_UTF8", "YES");
            gdal.SetConfigOption("SHAPE_ENCODING", "");

            // The in-memory OGR driver holds every working layer, so the vector file is only read
            // and never modified.
            Driver memDrv = ogr.GetDriverByName("Memory");
            DataSource ds = ogr.Open(shpFilePath, gdalconstConstants.GA_ReadOnly);
            if (ds == null) {
                logger.error("打开文件【" + shpFilePath + "】失败！");
                return null;
            }

            // Only the first layer of the vector file takes part in the processing.
            Layer oLayerTemp = ds.GetLayerByIndex(0);
            if (oLayerTemp == null) {
                logger.error("获取第0个图层失败！\n");
                return null;
            }

            // The layer is copied into memory before the file is closed, because features are
            // rewritten below with SetFeature and the file was opened read-only.
            DataSource source = memDrv.CreateDataSource("");
            //缓存目标范围图层处理
            Layer oLayer = source.CopyLayer(oLayerTemp, "polygon_test");

            ds.delete();
            ds = null;

            //缓存处理矢量图斑
           Feature oFeature = null;
            // Each feature is repaired if needed and then replaced by its buffer; the distance is
            // in the layer's coordinate units.
            while ((oFeature = oLayer.GetNextFeature()) != null) {
                Geometry oGeometry = oFeature.GetGeometryRef();
                //检查多边形是否违反简单要素规则;若多边形不是简单要素，则错误结果或异常可能。
                if(!oGeometry.IsValid()) {
                    logger.warn("要素几何信息存在问题：" + oFeature.GetFID());
                    // Exceptions from the WKB round trip are not caught here, so one unrepairable
                    // feature ends the whole run through the outer catch.
                    byte[] geomWkb = oGeometry.ExportToWkb();
                    com.vividsolutions.jts.geom.Geometry geom = reader.read(geomWkb);
                    geom = SelfSnapProcess.validate(geom);
                    geomWkb = writer.write(geom);
                    oGeometry = ogr.CreateGeometryFromWkb(geomWkb);
                }
                //执行缓冲区计算
                oGeometry = oGeometry.Buffer(polygonBuffer);
                oFeature.SetGeometry(oGeometry);
                oLayer.SetFeature(oFeature);
            }

            // All rasters stay open until the end, because clipRaster and clipGrayRaster read from
            // every one of them for each tile.
            Dataset[] datasets = new Dataset[rasterFileNames.size()];

            for (int i = 0; i < rasterFileNames.size(); i++) {
                String fileName = rasterFileNames.get(i);

                datasets[i] = gdal.Open(rasterPaths.get(i), gdalconstConstants.GA_ReadOnly);
                if (datasets[i] == null) {
                    logger.error("GDALOpen failed - " + gdal.GetLastErrorNo());
                    logger.error(gdal.GetLastErrorMsg());
                    // The rasters opened so far and the memory layer are released first.
                    for (int k = 0; k < i; k++) {
                        datasets[k].delete();
                    }
                    source.delete();
                    return null;
                }
                // Each pass writes the intersection of this raster's boundary layer with the
                // current oLayer into a fresh memory layer, which then becomes oLayer. After n
                // rasters only polygon parts inside all n buffered boundaries remain; a feature
                // overlapping raster A but not raster B drops out on the second pass.
                DataSource sourceTemp = memDrv.CreateDataSource("");
                Layer result = sourceTemp.CreateLayer("polygon_ins");

                // 获得影像边界
                DataSource boundarySource = getBoundary(datasets[i], fileName, imageBuffer);

                // 获取当前栅格数据的有效范围
                Layer layer = boundarySource.GetLayerByName("temp" + fileName);

                // 当此图层和方法图层图斑相交的时候，存在了，保存图像指定范围
                layer.Intersection(oLayer, result);

                //当前一个重叠区域
                oLayer = result;

                //清理缓存区
                if(boundarySource != null) {
                    // Nothing from boundarySource is used after Intersection, so it is freed on
                    // every pass.
                    boundarySource.delete();
                }
                // source owns the previous oLayer. It can only be deleted here because oLayer was
                // already moved to result, which lives in sourceTemp.
                if (source != null) {
                    source.delete();
                    source = null;
                }
                source = sourceTemp;


                //创建影像保存文件夹
                file = new File(outputPath + fileName);
                // Each raster gets three output folders: its base name, base name plus "_preview",
                // and base name plus "_gray". The last matches the gray names that clipGrayRaster
                // puts into the path template. An existing folder is deleted with all its contents
                // first.
                if (file.exists())
                    deleteDir(file);
                file.mkdir();
                file = new File(outputPath + fileName + "_preview");
                if (file.exists())
                    deleteDir(file);
                file.mkdir();

                //创建影像灰度图像保存文件夹
                file = new File(outputPath + fileName + "_gray");
                if (file.exists())
                    deleteDir(file);
                file.mkdir();

            }

            //获得图层范围
            oLayer.ResetReading();
            // The first raster's geotransform sets the pixel size used to measure features and cut
            // tiles for every raster.
            double[] transform = datasets[0].GetGeoTransform();
            double dx = 0, dy = 0;  // 影像裁切范围内的影像
            // The mask covers the extent of the final intersected layer and is shared by all
            // clipGrayRaster calls; it is deleted after the feature loop.
            Dataset maskDs = createMaskLayer(oLayer, datasets);
            // RasterizeLayer read the layer, so reading is reset again before features are walked.
            oLayer.ResetReading();

            SpatialReference sr = oLayer.GetSpatialRef();

            while ((oFeature = oLayer.GetNextFeature()) != null) {
                logger.info("当前处理第" + oFeature.GetFID() + "个");

                Geometry oGeometry = oFeature.GetGeometryRef();
                double[] extent = new double[4];
                // OGR fills the envelope as minX, maxX, minY, maxY.
                oGeometry.GetEnvelope(extent);//获取最小外接矩形

                // Envelope width and height in pixels; transform[1] serves as the pixel size for
                // both axes.
                dx = Math.abs(extent[1] - extent[0]) / transform[1];
                dy = Math.abs(extent[3] - extent[2]) / transform[1];

                // Features 10 pixels or fewer wide or high produce no tiles.
                if (dx > 10 && dy > 10) {
                    // Cell counts round down with a minimum of one, so each cell spans dx / count
                    // pixels. For example, dx = 2500 and clipwidth = 1000 gives 2 cells of 1250
                    // pixels, and dx = 600 gives 1 cell of 600. Cells are therefore under twice
                    // clipwidth wide.
                    int x_clip_count = (int)Math.floor(dx / clipwidth);
                    int y_clip_count = (int)Math.floor(dy / clipwidth);
                    x_clip_count = (x_clip_count >0) ? x_clip_count:1;
                    y_clip_count = (y_clip_count >0) ? y_clip_count:1;

                    double x_clip_len = (dx / x_clip_count) * transform[1];
                    // transform[5] is negative on a north-up grid, so y_clip_len is negative and
                    // rows step down from the envelope's top edge at extent[3].
                    double y_clip_len = (dy / y_clip_count) * transform[5];


                    for (int i = 0; i < x_clip_count; i++) {
                        for (int j = 0; j < y_clip_count; j++) {
                            double[] temp_extent = new double[4];
                            temp_extent[0] = extent[0] + i * x_clip_len;
                            // temp_extent keeps the envelope order: [0] left, [1] right, [2]
                            // bottom, [3] top, with bottom = top + y_clip_len.
                            temp_extent[3] = extent[3] + j * y_clip_len;
                            temp_extent[1] = temp_extent[0] + x_clip_len;
                            temp_extent[2] = temp_extent[3] + y_clip_len;

                            // The template has two %s slots, folder name then extension. Feature
                            // 12, column 0, row 1 gives outputPath + "%s/12_x_0y_1.%s".
                            String path = outputPath + "%s"+ File.separator + oFeature.GetFID() + "_x_" + i + "y_" + j + ".%s";
                            // A closed ring of five points, the last repeating the first, outlines
                            // the cell.
                            Geometry geo = new Geometry(ogr.wkbLinearRing);
                            geo.AddPoint(temp_extent[0], temp_extent[2]);
                            geo.AddPoint(temp_extent[1], temp_extent[2]);
                            geo.AddPoint(temp_extent[1], temp_extent[3]);
                            geo.AddPoint(temp_extent[0], temp_extent[3]);
                            geo.AddPoint(temp_extent[0], temp_extent[2]);

                            Geometry polygon = new Geometry(ogr.wkbPolygon);
                            polygon.AddGeometry(geo);

                            // Clipping the cell to the feature keeps only the part of the cell
                            // that the tile's raster mask should cover.
                            polygon = oGeometry.Intersection(polygon);

                            // Cells that miss the polygon or give an invalid intersection produce
                            // no files and no info entry.
                            if (polygon.IsValid() && polygon.Area() > 0) {
                                clipRaster(datasets, rasterFileNames, path, polygon, sr);
                                clipGrayRaster(datasets, grayRasterFileNames, temp_extent, path, maskDs);

                                // The tile centre is the cell centre, and the area recorded is the
                                // smaller of the cell area and the clipped polygon area.
                                double imageX = (temp_extent[0] + temp_extent[1]) / 2;
                                double imageY = (temp_extent[3] + temp_extent[2]) / 2;
                                double imageArea = Math.abs(temp_extent[1] - temp_extent[0]) * Math.abs(temp_extent[3] - temp_extent[2]);
                                imageArea = imageArea < polygon.GetArea() ? imageArea : polygon.GetArea();

                                // The id matches the file stem used in the path template for this
                                // tile.
                                ImagetileInfo info = new ImagetileInfo(
                                        oFeature.GetFID() + "_x_" + i + "y_" + j,
                                        imageX,
                                        imageY,
                                        imageArea,
                                        temp_extent
                                );
                                infolist.add(info);
                            }
                        }
                    }
                }
            }
            // Both the mask dataset and the rasters are released only on the normal path; the
            // catch below does not delete them.
            maskDs.delete();

            //释放数据集
            for (int i = 0; i < datasets.length; i++) {
                datasets[i].delete();
                datasets[i] = null;
            }

            //关闭并释放图层
            if(source != null){
                source.delete();
            }

            //关闭并注销所有驱动程序
            gdal.GDALDestroyDriverManager();
        } catch(Exception ex) {
            // The catch logs the exception together with GDAL's last error code and message.
            logger.error("处理影像错误：", ex);
            logger.error("GDAL错误信息编号：" + gdal.GetLastErrorNo());
            logger.error("GDAL错误信息：" + gdal.GetLastErrorMsg());
        }

        System.gc();

        return infolist;
    }

    /**
     * Deletes depth first and returns false at the first child that cannot be removed, leaving the
     * rest in place. A plain file is deleted directly.
     */
    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * 裁剪影像
     */
    private void clipRaster(Dataset[] datasets, List<String> fileNames, String pathTemplate, Geometry oGeometry, SpatialReference sr) {
        // Builds a tile mask from the clipped polygon at the first raster's resolution. For each
        // raster, it copies the overlapping window into a mask-sized grid prefilled with nodata
        // and saves that unmasked grid as a PNG preview. It then writes a GeoTIFF in which window
        // pixels outside the polygon, where the mask is 0, are also set to nodata. Every output
        // uses the mask's geotransform.
        byte nodata = 117;
        double[] dsTransform = datasets[0].GetGeoTransform();
        String projectRef = datasets[0].GetProjectionRef();

        // 矢量面数据转栅格
        Dataset maskDs = createTileMaskLayer(oGeometry, dsTransform[1], projectRef, sr);
        //获取掩膜大小
        int xsize = maskDs.getRasterXSize();
        // The mask is at least 200 by 200 pixels, because createTileMaskLayer pads smaller
        // polygons.
        int ysize = maskDs.getRasterYSize();
        double[] transform = maskDs.GetGeoTransform();

        // Each driver creates one kind of output: GTIFF the masked tile, PNG the preview, and MEM
        // the staging grid the preview is copied from.
        org.gdal.gdal.Driver drv = gdal.GetDriverByName("GTIFF");
        org.gdal.gdal.Driver pngDrv = gdal.GetDriverByName("PNG");
        org.gdal.gdal.Driver memDrv = gdal.GetDriverByName("MEM");
        String[] options = new String[] {};

        for (int i = 0; i < datasets.length; i++) {
            dsTransform = datasets[i].GetGeoTransform();
            // 获取原始影像左上角在当前栅格上的位置
            int dsXsize = datasets[i].getRasterXSize();
            int dsYsize = datasets[i].getRasterYSize();

            // This is the mask origin in this raster's pixels. A negative value means the tile
            // starts left of or above the raster, so reading starts at 0, is shorter by the offset,
            // and the data is written shifted. Example: -5 gives startx = 5 and 5 fewer columns.
            int[] dsTopLeft = world2Pixel(dsTransform, transform[0], transform[3]);

            int startx = 0, starty = 0;
            int readSizeX = xsize;
            int readSizeY = ysize;
            if (dsTopLeft[0] < 0) {
                startx = Math.abs(dsTopLeft[0]);
                readSizeX = xsize - startx;
                dsTopLeft[0] = 0;
            }
            if (dsTopLeft[1] < 0) {
                starty = Math.abs(dsTopLeft[1]);
                readSizeY = ysize - starty;
                dsTopLeft[1] = 0;
            }

            // Clamps the window at the right and bottom edges. For example, dsXsize = 1000,
            // dsTopLeft[0] = 900 and readSizeX = 200 gives 100 columns.
            if ((dsTopLeft[0] + readSizeX) > dsXsize) {
                readSizeX = dsXsize - dsTopLeft[0];
            }
            if ((dsTopLeft[1] + readSizeY) > dsYsize) {
                readSizeY = dsYsize - dsTopLeft[1];
            }

            // index is the pixel count of one band in the window. ReadRaster with zero spacings
            // packs the bands one after another, so band k starts at k * index.
            int index = readSizeX * readSizeY;
            int bandCount = datasets[i].getRasterCount();
            // Only 8-bit data passes through unchanged.
            Dataset dstDs = memDrv.Create("", xsize, ysize, bandCount, gdalconstConstants.GDT_Byte, options);
            dstDs.SetGeoTransform(transform);
            dstDs.SetProjection(datasets[i].GetProjectionRef());
            int[] bandArray = new int[bandCount];
            for (int j = 0; j < bandCount; j++) {
                bandArray[j] = j + 1;
                Band band = dstDs.GetRasterBand(j + 1);
                // Prefilling with nodata keeps every mask pixel outside the read window at nodata
                // in the output.
                band.Fill(nodata);
                band.SetNoDataValue(nodata);
            }

            byte[] dataArray = new byte[index * bandCount];
            datasets[i].ReadRaster(dsTopLeft[0], dsTopLeft[1], readSizeX, readSizeY, readSizeX, readSizeY, gdalconstConstants.GDT_Byte, dataArray,
                    bandArray, 0, 0, 0);

            dstDs.WriteRaster(startx, starty, readSizeX, readSizeY, readSizeX, readSizeY, gdalconstConstants.GDT_Byte, dataArray,
                    bandArray, 0, 0, 0);

            //输出pngFile
            String previewFileName = String.format(pathTemplate, fileNames.get(i) + "_preview", "png");
            // The preview is copied before any masking, so it shows the whole window, polygon or
            // not.
            Dataset pngDs = pngDrv.CreateCopy(previewFileName, dstDs, 1);
            pngDs.FlushCache();
            pngDs.delete();

            dstDs.FlushCache();
            dstDs.delete();
            // 读取掩膜数据
            int[] bands = new int[] { 1 };
            // The mask is read at the same startx, starty offset the data is written to, so
            // maskArray[j] lines up with pixel j of each band in dataArray.
            byte[] maskArray = new byte[index];
            maskDs.ReadRaster(startx, starty, readSizeX, readSizeY, readSizeX, readSizeY, gdalconstConstants.GDT_Byte, maskArray, bands, 0, 0, 0);

            //输出tiffFile
            String dstFileName = String.format(pathTemplate, fileNames.get(i), "tif");
            dstDs = drv.Create(dstFileName, xsize, ysize, bandCount, gdalconstConstants.GDT_Byte, options);
            dstDs.SetGeoTransform(transform);
            dstDs.SetProjection(datasets[i].GetProjectionRef());

            bandArray = new int[bandCount];
            for (int j = 0; j < bandCount; j++) {
                bandArray[j] = j + 1;
                Band band = dstDs.GetRasterBand(j + 1);
                band.Fill(nodata);
                band.SetNoDataValue(nodata);
            }

            // 根据mask数据，判断是否进行mask值赋值
            for (int j = 0; j < maskArray.length; j++) {
                // A 0 in the mask means outside the polygon, so that pixel is set to nodata in
                // every band at offset k * index + j.
                if (maskArray[j] == 0) {
                    for (int k = 0; k < bandCount; k++) {
                        dataArray[k * index + j] = nodata;
                    }
                }
            }

            dstDs.WriteRaster(startx, starty, readSizeX, readSizeY, readSizeX, readSizeY, gdalconstConstants.GDT_Byte, dataArray,
                    bandArray, 0, 0, 0);

            dstDs.FlushCache();
            dstDs.delete();
        }

        maskDs.delete();
    }

    private void clipGrayRaster(Dataset[] datasets, List<String> fileNames, double[] AOI, String pathTemplate, Dataset maskDs) {
        // AOI holds the cell as left, right, bottom, top in world units. Pixel positions come from
        // the shared layer-wide mask rather than a tile mask. The output is at least 300 by 300
        // pixels, with the cell centered on a gray copy of its surroundings, and only the cell's
        // pixels inside the mask keep their original color.
        byte nodata = 117;
        double[] transform = maskDs.GetGeoTransform();
        // The mask's pixel corners give the cell size dx by dy in pixels.
        int[] topLeft = world2Pixel(transform, AOI[0], AOI[3]);
        int[] bottomRight = world2Pixel(transform, AOI[1], AOI[2]);
        int dx = bottomRight[0] - topLeft[0];
        int dy = bottomRight[1] - topLeft[1];
        // Padding is split evenly on both sides: dx = 120 gives xsize = 300 and xstart = 90, so
        // the cell occupies columns 90 to 209.
        int xsize = Math.max(dx, 300);
        int ysize = Math.max(dy, 300);
        // 如果输出图像小于300*300，则取中间值
        int xstart = (xsize - dx) / 2;
        int ystart = (ysize - dy) / 2;
        // This transform is the array returned from maskDs for this call. Only its origin is moved
        // up and left by the padding, so the output grid keeps the mask's pixel size.
        double[] resultTopLeft = pixel2World(transform, topLeft[0] - xstart, topLeft[1] - ystart);

        transform[0] = resultTopLeft[0];
        transform[3] = resultTopLeft[1];

        // 目标影像的掩膜数据
        int[] bands = new int[] { 1 };
        // The mask window has the cell's size and position, in the same pixel order as dataArray
        // below.
        byte[] maskArray = new byte[dx * dy];
        maskDs.ReadRaster(topLeft[0], topLeft[1], dx, dy, dx, dy, gdalconstConstants.GDT_Byte, maskArray, bands, 0, 0, 0);

        org.gdal.gdal.Driver drv = gdal.GetDriverByName("GTIFF");
        String[] options = new String[] {};
        for (int i = 0; i < datasets.length; i++) {
            double[] dsTransform = datasets[i].GetGeoTransform();
            // 获取原始影像左上角在当前栅格上的位置
            int[] dsTopLeft = world2Pixel(dsTransform, AOI[0], AOI[3]);
            int bandCount = datasets[i].getRasterCount();
            String dstFileName = String.format(pathTemplate, fileNames.get(i), "tif");
            Dataset dstDs = drv.Create(dstFileName, xsize, ysize, bandCount, gdalconstConstants.GDT_Byte, options);
            dstDs.SetGeoTransform(transform);
            dstDs.SetProjection(datasets[i].GetProjectionRef());
            int[] bandArray = new int[bandCount];
            for (int j = 0; j < bandCount; j++) {
                bandArray[j] = j + 1;
            }

            // 将左上角位置减去偏移量，使目标范围位于输出图像中间
            int topLeftx = dsTopLeft[0] - xstart;
            int topLefty = dsTopLeft[1] - ystart;
            // As in clipRaster, the read is cut at the raster's edges and written shifted by what
            // lies left of or above it; the uncovered part of the output stays 0.
            int grayStartx = Math.max(-topLeftx, 0);
            int grayStarty = Math.max(-topLefty, 0);
            // The read stops at the raster's right and bottom edges. For example, xsize = 300, a
            // raster 1000 pixels wide and topLeftx = 800 read 200 columns.
            int graySizeX = Math.min(xsize, datasets[i].getRasterXSize() - topLeftx) - grayStartx;
            int graySizeY = Math.min(ysize, datasets[i].getRasterYSize() - topLefty) - grayStarty;
            byte[] grayDataArray = new byte[graySizeX * graySizeY * bandCount];
            datasets[i].ReadRaster(topLeftx + grayStartx, topLefty + grayStarty, graySizeX, graySizeY, graySizeX, graySizeY, gdalconstConstants.GDT_Byte, grayDataArray, bandArray, 0, 0, 0);
            //转化灰度
            int band_pixelnum = graySizeX * graySizeY;
            // Gray is 30% of band 1, 60% of band 2 and 10% of band 3, rounded down. (200, 100, 50)
            // gives (6000 + 6000 + 500) / 100 = 125. At least three bands are required, or the
            // band offsets run past the array.
            for (int j = 0; j < band_pixelnum; j++) {
                int gray = ((grayDataArray[j] & 0xFF) * 30 + (grayDataArray[band_pixelnum + j] & 0xFF) * 60 + (grayDataArray[2 * band_pixelnum + j] & 0xFF) * 10) / 100;
                grayDataArray[j] = (byte) gray;
                grayDataArray[band_pixelnum + j] = (byte) gray;
                grayDataArray[2 * band_pixelnum + j] = (byte) gray;
            }

            // This fills the padded frame in gray; the color cell written next overwrites its
            // middle.
            dstDs.WriteRaster(grayStartx, grayStarty, graySizeX, graySizeY, graySizeX, graySizeY, gdalconstConstants.GDT_Byte, grayDataArray, bandArray, 0, 0, 0);
            // The cell itself is read again in color at its own size. Only pixels where the mask
            // is 0 are turned gray, and the result is written at xstart, ystart on top of the gray
            // frame.
            int index = dx * dy;
            byte[] dataArray = new byte[index * bandCount];
            datasets[i].ReadRaster(dsTopLeft[0], dsTopLeft[1], dx, dy, dx, dy, gdalconstConstants.GDT_Byte, dataArray, bandArray, 0, 0, 0);
            // 根据mask数据，判断是否进行mask值赋值
            for (int j = 0; j < maskArray.length; j++) {
                if (maskArray[j] == 0) {
                    int gray = ((dataArray[j] & 0xFF) * 30 + (dataArray[index + j] & 0xFF) * 60 + (dataArray[2 * index + j] & 0xFF) * 10) / 100;
                    dataArray[j] = (byte) gray;
                    dataArray[index + j] = (byte) gray;
                    dataArray[2 * index + j] = (byte) gray;
                }
            }

            // 将数据写入图层
            dstDs.WriteRaster(xstart, ystart, dx, dy, dx, dy, gdalconstConstants.GDT_Byte, dataArray, bandArray, 0, 0, 0);
            dstDs.FlushCache();
            dstDs.delete();
        }
    }
    /**
     * 通过以下公式将地理空间坐标（即Geotransform）从栅格影像的左上角位置转换为像素在X和Y轴中的位置
     */
    private int[] world2Pixel(double[] geoMatrix, double x, double y) {
        // Both axes use geoMatrix[1] as the pixel size and the rotation terms are ignored. For
        // origin (1000, 5000), pixel size 10 and point (1055, 4970), the result is (round 5.5, 3)
        // = (6, 3).
        int[] pixels = new int[2];
        pixels[0] = (int) Math.round((x - geoMatrix[0]) / geoMatrix[1]);
        pixels[1] = (int) Math.round((geoMatrix[3] - y) / geoMatrix[1]);
        return pixels;
    }

    private double[] pixel2World(double[] geoMatrix, int x, int y) {
        // The inverse of world2Pixel without rounding, giving the world position of the pixel's
        // top-left corner.
        double[] coords = new double[2];
        coords[0] = geoMatrix[0] + x * geoMatrix[1];
        coords[1] = geoMatrix[3] - y * geoMatrix[1];
        return coords;
    }

    private Dataset createTileMaskLayer(Geometry geometry, double resolution, String projectRef, SpatialReference sr) {
        // Puts the one geometry into a memory layer so RasterizeLayer can burn it into a one-band
        // byte grid at the given resolution. Pixels the geometry does not cover stay 0.
        org.gdal.gdal.Driver memDriver = gdal.GetDriverByName("MEM");
        Driver ogrDrv = ogr.GetDriverByName("Memory");
        DataSource ds = ogrDrv.CreateDataSource("");

        Layer layer = ds.CreateLayer("temp", sr);
        FeatureDefn def = layer.GetLayerDefn();
        Feature oFeature = new Feature(def);
        oFeature.SetGeometry(geometry);
        oFeature.SetFID(1L);
        layer.CreateFeature(oFeature);

        double[] extent = layer.GetExtent();
        // The layer's extent in pixels, rounded to the nearest whole pixel.
        int dx = (int)Math.round((extent[1] - extent[0]) / resolution);
        int dy = (int)Math.round((extent[3] - extent[2]) / resolution);

        // Widths under 200 pixels are padded to 200 by moving the left edge out by half the
        // shortfall, using integer division. dx = 150 moves it 25 pixels left, so the polygon sits
        // near the middle. The bottom padding works the same way, starting from the top edge.
        if(dx < 200){
            extent[0] = extent[0] - ((200 - dx)/2) * resolution;
            dx = 200;
        }

        if(dy < 200){
            extent[3] = extent[3] + ((200 - dy)/2) * resolution;
            dy = 200;
        }

        // North-up transform starting at the padded top-left corner, with square pixels.
        double[] transform = {extent[0], resolution, 0, extent[3],  0, -resolution};
        String[] options = new String[] {};
        Dataset dataset = memDriver.Create("", dx, dy, 1, gdalconstConstants.GDT_Byte, options);
        dataset.SetGeoTransform(transform);
        dataset.SetProjection(projectRef);
        int[] bands = { 1 };
        gdal.RasterizeLayer(dataset, bands, layer);//将矢量转换为栅格图像
        layer.delete();
        ds.delete();

        return dataset;
    }

    /**
     * 通过图层创建掩膜影像
     */
    private Dataset createMaskLayer(Layer layer, Dataset[] datasets) {
        // Builds a one-band mask over the whole layer extent, using the first raster's pixel size
        // with the origin moved to the extent's top-left. Its size comes from world2Pixel of the
        // bottom-right corner. The file goes to workpath + "tempdata/mask.tif", so workpath needs
        // a trailing separator and that folder must exist. No projection is set, and the caller
        // deletes the dataset.
        double[] extent = layer.GetExtent();
        double[] transform = datasets[0].GetGeoTransform();

        transform[0] = extent[0];
        transform[3] = extent[3];
        int[] bottomRight = world2Pixel(transform, extent[1], extent[2]);
        int dx = bottomRight[0];
        int dy = bottomRight[1];

        org.gdal.gdal.Driver drv = gdal.GetDriverByName("GTIFF");
        String[] options = new String[] {};
        Dataset dstDs = drv.Create(workpath + "tempdata" + File.separator + "mask.tif", dx, dy, 1, gdalconstConstants.GDT_Byte, options);
        dstDs.SetGeoTransform(transform);
        int[] bands = { 1 };
        gdal.RasterizeLayer(dstDs, bands, layer);
        dstDs.FlushCache();
        return dstDs;
    }

    /**
     * 获取影像有效边界
     */
    private DataSource getBoundary(Dataset dataset, String fileName, double buffer) {
        // Reads the whole of band 1 into memory, one byte per pixel. Value 0 is treated as no data
        // and anything else as data, and the result is turned into a 0/255 grid and polygonized.
        // Polygons from 0 are dropped and the rest are repaired if needed and buffered. The
        // returned memory source owns layer "temp" + fileName, which processImage looks up by that
        // name and deletes.
        double[] transform = dataset.GetGeoTransform();

        int buf_xsize = dataset.GetRasterXSize();
        int buf_ysize = dataset.GetRasterYSize();

        int[] bands = new int[] { 1 };
        int buff = buf_xsize * buf_ysize;
        byte[] maskArray = new byte[buff];
        byte[] dataArray = new byte[buff];
        dataset.ReadRaster(0, 0, buf_xsize, buf_ysize, buf_xsize, buf_ysize, gdalconstConstants.GDT_Byte, dataArray, bands, 0, 0, 0);
        // 根据mask数据，判断是否进行mask值赋值
        for (int i = 0; i < maskArray.length; i++) {
            if (dataArray[i] == 0) {
                maskArray[i] = 0;
            } else {
                maskArray[i] = (byte) 255;
            }
        }

        org.gdal.gdal.Driver drv = gdal.GetDriverByName("MEM");
        String[] options = new String[] {};
        Dataset dstDs = drv.Create("", buf_xsize, buf_ysize, 1, gdalconstConstants.GDT_Byte, options);
        dstDs.SetGeoTransform(transform);
        dstDs.WriteRaster(0, 0, buf_xsize, buf_ysize, buf_xsize, buf_ysize, gdalconstConstants.GDT_Byte, maskArray, bands, 0, 0, 0);
        dstDs.FlushCache();
        Driver ogrDrv = ogr.GetDriverByName("Memory");
        DataSource source = ogrDrv.CreateDataSource("");
        Layer layer = source.CreateLayer("temp" + fileName);

        // Polygonize stores each region's pixel value in field 0, DN.
        FieldDefn field = new FieldDefn("DN", ogr.OFTInteger);
        layer.CreateField(field);

        Band band = dstDs.GetRasterBand(1);
        // Polygonize runs with no mask band and writes each region's pixel value into field index
        // 0.
        gdal.Polygonize(band, null, layer, 0);

        layer.ResetReading();
        Feature oFeature = null;

        // Each polygon has DN 0 or 255, so only regions of 255 are kept.
        while ((oFeature = layer.GetNextFeature()) != null) {
            int value = oFeature.GetFieldAsInteger("DN");
            if (value == 0) {
                layer.DeleteFeature(oFeature.GetFID());
            } else {
                Geometry oGeometry = oFeature.GetGeometryRef();
                //检查多边形是否违反简单要素规则;若多边形不是简单要素，则错误结果或异常可能。
                if(!oGeometry.IsValid()) {
                    logger.warn("要素几何信息存在问题：" + oFeature.GetFID());
                    try {
                        byte[] geomWkb = oGeometry.ExportToWkb();
                        com.vividsolutions.jts.geom.Geometry geom = reader.read(geomWkb);
                        //简单要素修复
                        geom = SelfSnapProcess.validate(geom);
                        geomWkb = writer.write(geom);
                        oGeometry = ogr.CreateGeometryFromWkb(geomWkb);
                    } catch(Exception ex) {
                        // 修复失败时继续使用原几何
                    }
                }
                //执行缓冲区计算
                oGeometry = oGeometry.Buffer(buffer);
                // Buffering grows the valid-data outline by imageBuffer map units before
                // processImage intersects it with the features.
                oFeature.SetGeometry(oGeometry);
                layer.SetFeature(oFeature);
            }
        }
        // The layer's edits are flushed before the temporary grid and its band are released and
        // the source is returned.
        source.FlushCache();

        band.delete();
        dstDs.delete();
        return source;
    }
}
