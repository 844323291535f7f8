/*
 * Holds one image tile's id, centre point, covered area and extent; all five values are set once
 * in the constructor and only read back through getters, with no setters.
 */
package cn.com.lannevel.know;

/**
 * 影像瓦块信息
 */
public class ImagetileInfo {
    /**
     * 瓦块编号（FID_x_iy_j）
     */
    private String id;
    /**
     * 瓦块中心x坐标
     */
    private double x;
    /**
     * 瓦块中心y坐标
     */
    private double y;
    /**
     * 瓦块覆盖面积
     */
    private double area;
    /**
     * 瓦块范围（minX, maxX, minY, maxY）
     */
    private double[] extent;

    public ImagetileInfo(String id, double x, double y, double area, double[] extent) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.area = area;
        // Keeps the caller's array itself, and getExtent returns that same array, so a later
        // change through either reference shows in both.
        this.extent = extent;
    }

    public String getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getArea() {
        return area;
    }

    public double[] getExtent() {
        return extent;
    }
}
