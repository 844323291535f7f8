/*
 * Checks that SelfSnapProcess.validate turns a self-crossing bowtie polygon, which JTS reports as
 * invalid, into a valid geometry.
 */
package cn.com.lannevel.know;

import static org.junit.Assert.*;

import org.junit.Test;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

public class SelfSnapProcessTest {
    @Test
    public void repairsASelfCrossingPolygon() throws Exception {
        Geometry bowtie = new WKTReader().read("POLYGON ((1200 1200, 1600 1600, 1600 1200, 1200 1600, 1200 1200))");
        assertFalse(bowtie.isValid());

        Geometry repaired = SelfSnapProcess.validate(bowtie);

        assertTrue(repaired.isValid());
        // An area above zero rules out an empty result.
        assertTrue(repaired.getArea() > 0);
    }
}
