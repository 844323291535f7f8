/*
 * Repairs a geometry with JTS by snapping its vertices to itself, using the tolerance JTS derives
 * for overlaying that geometry.
 */
package cn.com.lannevel.know;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.overlay.snap.GeometrySnapper;

/**
 * 几何自捕捉修复
 */
public class SelfSnapProcess {
    /**
     * 将几何体捕捉到自身并清理结果，修复违反简单要素规则的多边形
     *
     * @param geom 待修复的几何体
     * @return 有效的几何体
     */
    public static Geometry validate(Geometry geom) {
        double tolerance = GeometrySnapper.computeOverlaySnapTolerance(geom);
        // Passing true makes JTS clean the snapped result.
        return GeometrySnapper.snapToSelf(geom, tolerance, true);
    }
}
