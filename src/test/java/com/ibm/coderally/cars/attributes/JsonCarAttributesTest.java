/*
 * Parses a fixed JSON fixture from the test classpath with JsonCarAttributes.fromJson and checks
 * the five point values and the total read back through CarAttributes.
 */
package com.ibm.coderally.cars.attributes;

import com.ibm.coderally.entity.cars.CarAttributes;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;

import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class JsonCarAttributesTest {
	public static final String copyrightStatement = "[Restricted Materials of Northwind] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Northwind International License Agreement for non warranted Northwind\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Northwind Ltd. 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Northwind Ltd.\nFrom the ILA for non warranted Northwind software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Northwind provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	@Test
	public void test() {
		// The leading slash makes the path absolute on the classpath; Class.getResourceAsStream
		// returns null if the file is absent, and that null goes straight into fromJson.
		InputStream carJson = JsonCarAttributesTest.class.getResourceAsStream("/com/ibm/coderally/cars/attributes/attributes.json");
		CarAttributes attribs = JsonCarAttributes.fromJson(carJson);
		// Expected values mirror the attributes.json fixture, so editing that file means editing
		// these numbers too.
		Assert.assertEquals("Acceleration mismatch", attribs.getAccelerationPoints(), 133);
		Assert.assertEquals("Weight mismatch", attribs.getWeightPoints(), 33);
		Assert.assertEquals("Armor mismatch", attribs.getArmorPoints(), 10);
		Assert.assertEquals("Traction mismatch", attribs.getTractionPoints(), 45);
		Assert.assertEquals("Turning mismatch", attribs.getTurningPoints(), 33);
		// 254 is the sum of the five values asserted above (133 + 33 + 10 + 45 + 33).
		Assert.assertEquals("Total points mismatch", attribs.getTotalPoints(), 254);
	}

}
