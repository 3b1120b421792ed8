/*
 * Checks that CarFactory can build each of the seven bundled colour cars at scale 1, where each
 * sprite keeps its source size because (int)(1 * width) equals width.
 */
package com.ibm.coderally.cars;

import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.graphics.LocalFileSystem;

import org.junit.Assert;
import org.junit.Test;

public class CarFactoryTest {
	public static final String copyrightStatement = "[Restricted Materials of Northwind] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Northwind International License Agreement for non warranted Northwind\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Northwind Ltd. 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Northwind Ltd.\nFrom the ILA for non warranted Northwind software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Northwind provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	@Test
	public void test() {
		// The resources read are whatever LocalFileSystem returns for the /cars/ paths; scale 1f
		// makes every cache key end in "-1.0".
		CarFactory cf = new CarFactory(new LocalFileSystem(), 1f);
		// A constructor result is never null in Java, so each assert passes whenever the getter
		// returns; a missing or unreadable sprite or JSON file shows up instead as an exception
		// that fails the test.
		Assert.assertTrue("Blue car is null", cf.getBlueCar() != null);
		Assert.assertTrue("Grey car is null", cf.getGreyCar() != null);
		Assert.assertTrue("Orange car is null", cf.getOrangeCar() != null);
		Assert.assertTrue("Red car is null", cf.getRedCar() != null);
		Assert.assertTrue("Teal car is null", cf.getTealCar() != null);
		Assert.assertTrue("Yellow car is null", cf.getYellowCar() != null);
		Assert.assertTrue("Purple car is null", cf.getPurpleCar() != null);
	}

}
